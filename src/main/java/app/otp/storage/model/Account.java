/*
 * Holds a mobile number, IMEI and activation code, all set through the constructor.
 */
package app.otp.storage.model;

public class Account {

    public String mobileNo;
    public String imei;
    public String activationCode;

    public Account(String mobileNo, String imei, String activationCode){
        this.mobileNo = mobileNo;
        this.imei = imei;
        this.activationCode = activationCode;
    }
}
