/*
 * One AddCardRetryCounter row as AddCardRetryCounterDao reads and writes it.
 */
package app.otp.storage.model;

public class AddCardRetryCounter {

    public int id;
    public int counter;
    public String startTime;
}
