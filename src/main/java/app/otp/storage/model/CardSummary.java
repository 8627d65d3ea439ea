/*
 * Carries an authentication type number, a mobile number, an IMEI, an IP address, a phone model
 * name and a public key. The constructor sets each one in the order of its parameters.
 */
package app.otp.storage.model;

public class CardSummary {

    public int authenticationType;
    public String mobileNo;
    public String imei;
    public String ipAddress;
    public String mobileModelName;
    public String publicKey;

    public CardSummary(int authenticationType, String mobileNo, String imei, String ipAddress, String mobileModelName, String publicKey) {
        this.authenticationType = authenticationType;
        this.mobileNo = mobileNo;
        this.imei = imei;
        this.ipAddress = ipAddress;
        this.mobileModelName = mobileModelName;
        this.publicKey = publicKey;
    }
}
