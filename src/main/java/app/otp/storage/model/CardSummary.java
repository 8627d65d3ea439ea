package app.otp.storage.model;

public class CardSummary {

    public int id;
    public String cardNo;
    public String cardTitle;
    public String cardIndex;
    public String tokenPassword1;
    public String tokenPassword2;

    public CardSummary(int id, String cardNo, String cardTitle, String cardIndex, String tokenPassword1, String tokenPassword2) {
        this.id = id;
        this.cardNo = cardNo;
        this.cardTitle = cardTitle;
        this.cardIndex = cardIndex;
        this.tokenPassword1 = tokenPassword1;
        this.tokenPassword2 = tokenPassword2;
    }
}
