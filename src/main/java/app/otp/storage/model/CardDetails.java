package app.otp.storage.model;

public class CardDetails {

    public String cardNo;
    public String cardTitle;
    public String cardIndex;
    public String tokenPassword1;
    public int otpDuration1;
    public String tokenPassword2;
    public String otpDuration2;

    public CardDetails(String cardNo, String cardTitle, String cardIndex, String tokenPassword1, int otpDuration1, String tokenPassword2, String otpDuration2) {
        this.cardNo = cardNo;
        this.cardTitle = cardTitle;
        this.cardIndex = cardIndex;
        this.tokenPassword1 = tokenPassword1;
        this.otpDuration1 = otpDuration1;
        this.tokenPassword2 = tokenPassword2;
        this.otpDuration2 = otpDuration2;
    }
}
