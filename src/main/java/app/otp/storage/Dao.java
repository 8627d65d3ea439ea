/*
 * Marker interface with no methods; each DAO names the model type it stores.
 */
package app.otp.storage;

public interface Dao<T> {}
