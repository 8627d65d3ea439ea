/*
 * One stored card: id, number, title, index and two token passwords, each with its OTP duration.
 */
package app.otp.storage.model;

public class CardItem {

    public int id;
    public String cardNo;
    public String cardTitle;
    public String cardIndex;
    public String tokenPassword1;
    public String tokenPassword2;
    public int otpDuration1;
    public int otpDuration2;
}
