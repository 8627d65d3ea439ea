/*
 * One RetryCounter table row as RetryCounterDao maps it.
 */
package app.otp.storage.model;

public class RetryCounter {

    public int id;
    public int counter;
    public String startTime;
}
