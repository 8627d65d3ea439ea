/*
 * Holds an id, a counter and a start-time string, shaped like RetryCounter.
 */
package app.otp.storage.model;

public class LegacyRetryCounter {

    public int id;
    public int counter;
    public String startTime;
}
