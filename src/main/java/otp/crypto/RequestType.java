/*
 * Separates a first request from a retry, carrying codes 1 and 2.
 */
package otp.crypto;

public enum RequestType {
	FirstRequest(1),
	TryAgain(2);

	public int code;

	RequestType(int code) {
		this.code = code;
	}
}
