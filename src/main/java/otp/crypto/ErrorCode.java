/*
 * Names result statuses, each carrying a fixed integer in its public code field.
 */
package otp.crypto;

public enum ErrorCode {
	Success(0),
	InternalError(11),
	ActivateOtpError(17),
	WrongActivationCode(13),
	OtpApiError(16),
	InvalidAccountNo(8);

	public int code;

	ErrorCode(int code) {
		this.code = code;
	}
}
