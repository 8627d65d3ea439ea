/*
 * Keeps the mobile number and password in static fields backed by AppUtils string storage under
 * fixed keys. Each getter reads storage again and overwrites its field, so each field holds the
 * last value read or written.
 */
package app.otp.storage;

import app.core.common.helper.util.AppUtils;

public class CredentialStore {

    public static String mobileNo;
    public static String mobileNoCache;
    public static String password;
    public static String isActive;

    public static String getMobileNo() {
        mobileNo = AppUtils.getString("MobileNo");
        return mobileNo;
    }

    public static void setPassword(String password) {
        AppUtils.putString("Password", password);
        CredentialStore.password = password;
    }

    public static String getPassword() {
        password = AppUtils.getString("Password");
        return password;
    }
}
