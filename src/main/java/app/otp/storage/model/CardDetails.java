/*
 * Carries a mobile number, an IMEI, two activation codes (print and SMS), an OTP duration, and the
 * data and sign strings. The constructor sets them in the order of its parameters.
 */
package app.otp.storage.model;

public class CardDetails {

    public String mobileNo;
    public String imei;
    public String activationCodePrint;
    public String activationCodeSms;
    public int otpDuration;
    public String data;
    public String sign;

    public CardDetails(String mobileNo, String imei, String activationCodePrint, String activationCodeSms, int otpDuration, String data, String sign) {
        this.mobileNo = mobileNo;
        this.imei = imei;
        this.activationCodePrint = activationCodePrint;
        this.activationCodeSms = activationCodeSms;
        this.otpDuration = otpDuration;
        this.data = data;
        this.sign = sign;
    }
}
