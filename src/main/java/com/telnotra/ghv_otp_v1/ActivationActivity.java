/*
 * Runs the activation screen of an OTP app, where the user either submits a four-digit code or
 * asks the server to send a new one. Both actions first set the shared state field and start
 * TimeTask, which reads network time off the main thread. checkTimeDifference then goes on only if
 * the phone clock agrees with that time. It checks a per-action retry counter stored in SQLite,
 * using isRetryAllowed. It then posts JSON over HTTPS through Volley, with a socket factory pinned
 * to a bundled certificate. The response callbacks update the counters and re-enable the button
 * that disableButton switched off.
 */
package com.telnotra.ghv_otp_v1;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import app.core.common.helper.util.AppUtils;
import otp.crypto.DesCipher;
import otp.crypto.DeviceInfo;
import otp.crypto.ErrorCode;
import otp.crypto.RequestType;
import app.otp.crypto.time.NtpClient;
import app.otp.storage.CredentialStore;
import app.otp.storage.DatabaseHelper;
import app.otp.storage.RetryCounterDao;
import app.otp.storage.model.Account;
import app.otp.storage.model.CardSummary;
import app.otp.storage.model.LegacyRetryCounter;
import app.otp.storage.model.RetryCounter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both actions share one flow: record the action in state, fetch network time, check clock skew
 * and retry limits, then send. Buttons stay disabled from the check until the Volley callback
 * restores them.
 */
public class ActivationActivity extends AppCompatActivity {

    /**
     * These references are kept so disableButton and restoreButton can tell which button they were
     * given by identity comparison.
     */
    public AppCompatButton btnConfirm, btnRetryCode;
    public EditText txtcode;
    /**
     * Set in onCreate and used as the DES key to decrypt the stored mobile number and encrypt the
     * rewritten one.
     */
    public String cipherKey;

    /**
     * Written by isRetryAllowed as the current time in dd/MM/yyyy HH:mm:ss form, and stored as the
     * new StartTime when a counter period is reset.
     */
    public String counterResetTime;

    /**
     * 0 means resend the code and 1 means confirm the code; it is set just before TimeTask starts
     * and read when the task finishes.
     */
    public int state;

    /**
     * Set as a side effect of isRetryAllowed and cleared by checkTimeDifference once the counter
     * row has been reset, so the call order matters.
     */
    public boolean counterResetDue=false;

    /**
     * Bound to the main looper so the background time task can show a toast: any message sent here
     * shows the same fixed long toast, whatever its what or obj values.
     */
    public Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg){
            Toast.makeText(getApplicationContext(), "\u0639\u0645\u0644\u06cc\u0627\u062a \u0628\u0627 \u062e\u0637\u0627 \u0645\u0648\u0627\u062c\u0647 \u0634\u062f", Toast.LENGTH_LONG).show();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation);
        Window window = this.getWindow();
        View view = window.getDecorView();
        view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        AppUtils.applyFont(this, "SERIF", "fonts/BYekan.ttf");

        btnConfirm = findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmCode();
            }
        });

        txtcode = findViewById(R.id.txt_activitioncode);
        // Starts confirmation automatically as soon as the field holds exactly four characters;
        // typing a fifth character does not trigger it again.
        txtcode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The length is read from the field itself rather than from s; both hold the same
                // text at this point.
                if(txtcode.getText().toString().length()==4){
                    confirmCode();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        btnRetryCode = findViewById(R.id.btn_retry);
        btnRetryCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryCode();
            }
        });

        // The key must be in place before any confirm or retry flow runs, because every branch of
        // checkTimeDifference decrypts the mobile number with it.
        cipherKey = "CHANGEME";

    }


    /**
     * Nothing is sent here: the actual activation call happens later in checkTimeDifference, once
     * network time has been fetched.
     */
    public void confirmCode(){
        state = 1;
        TimeTask timeTask = new TimeTask();
        timeTask.execute();
    }


    /**
     * Resend path: state 0 makes checkTimeDifference use the RetryCounter table and send an
     * authentication request instead of an activation request.
     */
    public void retryCode(){
        state = 0;
        TimeTask timeTask = new TimeTask();
        timeTask.execute();
    }


    /**
     * Returns false for an empty code or one whose length is not exactly 4, and in that case
     * re-enables the confirm button. Callers disable it before calling, so it is always left
     * usable after a bad code.
     */
    public boolean isCodeValid(String code){
        if (code.equals("") || code.length() != 4) {
            Toast.makeText(ActivationActivity.this, "\u0644\u0637\u0641\u0627 \u06a9\u062f \u062f\u0631\u06cc\u0627\u0641\u062a\u06cc \u0631\u0627 \u062f\u0631\u0633\u062a \u0648\u0627\u0631\u062f \u0646\u0645\u0627\u0626\u06cc\u062f", Toast.LENGTH_LONG).show();
            restoreButton(btnConfirm);
            return false;
        }
        return true;
    }

    @SuppressLint("StaticFieldLeak")
    public class TimeTask extends AsyncTask<Void, Void, Date> {
        @Override
        protected Date doInBackground(Void... voids) {
            Date time = null;
            try {
                NtpClient timeClient = new NtpClient();
                String timeServer = "time.nist.gov";

                try {
                    // The client's timeout field is set before request, so it applies to this
                    // lookup.
                    timeClient.timeout = 60 * 1000; // timeout of request in ms -- 60 seconds
                    timeClient.request(InetAddress.getByName(timeServer), timeClient.port, null, -1);
                    time = timeClient.readTime(); // time reported by the NTP host
                } catch (Exception e) {
                    // Exceptions from the request or from reading the time are forwarded to the
                    // main-thread handler, because a toast cannot be shown from this background
                    // thread.
                    handler.obtainMessage(0, e).sendToTarget();
                } finally {
                    // The finally block closes the client whether or not the request succeeded.
                    timeClient.close(); // close client connection
                }
            } catch (IOException ioe) {
                // This outer catch only sees IOException from outside the inner try, such as
                // constructing or closing the client.
                Log.e("ServerTimeAscync", "error getting time: ", ioe);
            }
            return time;
        }

        @Override
        protected void onPostExecute(Date result) {
            super.onPostExecute(result);
            System.out.println("server time is = " + result);
            // Runs on the main thread and reads the current state field, not the value that was
            // set when the task was created.
            checkTimeDifference(result, state);
        }
    }

    /**
     * Branches on state: 0 sends a resend request limited by the RetryCounter table, and 1 sends
     * the code limited by the WrongActivationCodeRetryCounter table. Both branches require the
     * device clock to be close to the network time. Both catch any exception with a generic toast;
     * only the confirm branch also re-enables its button there.
     */
    public final void checkTimeDifference(Date server, int state) {
        if (server != null) {
            if (state == 0) {
                long[] timeArray = {0, 0, 0, 0 };
                try {
                    timeArray = AppUtils.timeDifference(server, new Date());
                    // Continues only when the first three elements of the difference array are
                    // zero and the fourth is within 30 either way. For example, {0, 0, 0, 12}
                    // passes, while {0, 0, 1, 0} shows the clock toast.
                    if(Math.abs(timeArray[0]) == 0 && Math.abs(timeArray[1]) == 0 && Math.abs(timeArray[2]) == 0 && Math.abs(timeArray[3]) <= 30) {
                        Context context = getApplicationContext();
                        SQLiteDatabase appDb = AppUtils.getDatabase(context);
                        new DatabaseHelper(context);
                        // Every row is loaded, but only the first row is used below.
                        Cursor cursor = appDb.rawQuery("select * from RetryCounter", null );
                        ArrayList<RetryCounter> objList = new ArrayList<>();
                        if (cursor != null){
                            while (cursor.moveToNext()){
                                RetryCounter counter = new RetryCounter();
                                counter.id = cursor.getInt(cursor.getColumnIndex("Id"));
                                counter.counter = cursor.getInt(cursor.getColumnIndex("Counter"));
                                counter.startTime = cursor.getString(cursor.getColumnIndex("StartTime"));
                                objList.add(counter);
                            }
                            cursor.close();
                        }
                        // With an empty RetryCounter table, get(0) throws, and the outer catch
                        // turns that into the generic error toast, so nothing is sent.
                        int currentAccountCounter = objList.get(0).counter;
                        String currentAccountStartTime = objList.get(0).startTime;
                        try {
                            // isRetryAllowed may set counterResetDue and counterResetTime, which
                            // is why the reset block comes after it.
                            if (isRetryAllowed(currentAccountCounter, currentAccountStartTime, new Date())) {
                                disableButton(btnRetryCode);
                                // Clearing the flag before the update stops a later request from
                                // resetting the counter again unless isRetryAllowed sets the flag
                                // anew.
                                if (counterResetDue) {
                                    counterResetDue = false;
                                    appDb.beginTransaction();
                                    try {
                                        ContentValues cv = new ContentValues();
                                        if (counterResetTime != null) {
                                            cv.put("StartTime", counterResetTime);
                                        }
                                        cv.put("Counter", 0); // a new counting period
                                        // Resets only the first row's counter to 0, and moves its
                                        // StartTime when a reset time was recorded. The
                                        // transaction commits only if setTransactionSuccessful is
                                        // reached.
                                        appDb.update("RetryCounter", cv, "Id = " + objList.get(0).id, null);
                                        appDb.setTransactionSuccessful();
                                    } finally {
                                        appDb.endTransaction();
                                    }
                                }
                                String userID = CredentialStore.getMobileNo();
                                // Decrypts the stored mobile number, drops its first five
                                // characters and encrypts it again with five zeros in front. For
                                // example, a plaintext of 98765ABC becomes 00000ABC before
                                // encryption.
                                String decuserID = DesCipher.decryptHex(cipherKey, userID).substring(5);
                                String newCipheruserID = DesCipher.encryptHex(cipherKey, "00000" + decuserID);

                                DeviceInfo deviceInfo = new DeviceInfo(this);
                                String ipAddress = deviceInfo.getIpAddress();
                                String deviceModel = deviceInfo.getModelName();
                                String publicKey = "Exponent";
                                String secureID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                                // The TryAgain request type asks the server to send a new code;
                                // the ANDROID_ID goes in the Imei slot and the fixed public key
                                // string in the last slot.
                                CardSummary request = new CardSummary(RequestType.TryAgain.code, newCipheruserID, secureID, ipAddress, deviceModel, publicKey);
                                sendAuthenticationRequest(request);
                            } else {
                                Toast.makeText(getApplicationContext(), "\u062a\u0639\u062f\u0627\u062f \u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0647\u0627\u06cc \u0634\u0645\u0627 \u0628\u06cc\u0634 \u0627\u0632 \u062d\u062f \u0645\u062c\u0627\u0632 \u0627\u0633\u062a.", Toast.LENGTH_LONG).show();
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    } else{
                        Toast.makeText(getApplicationContext(), "\u0644\u0637\u0641\u0627 \u0633\u0627\u0639\u062a \u0648 \u062a\u0627\u0631\u06cc\u062e \u06af\u0648\u0634\u06cc \u0631\u0627 \u0628\u0647 \u0631\u0648\u0632 \u0631\u0633\u0627\u0646\u06cc \u06a9\u0646\u06cc\u062f", Toast.LENGTH_LONG).show();
                        System.out.println("mobile time is = " + new Date());
                        System.out.println("time difference is = " + timeArray[0] + " " + timeArray[1] + " " + timeArray[2]);
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "\u0639\u0645\u0644\u06cc\u0627\u062a \u0628\u0627 \u062e\u0637\u0627 \u0645\u0648\u0627\u062c\u0647 \u0634\u062f", Toast.LENGTH_LONG).show();
                }
            } else if (state == 1) {

                long[] timeArray = {0, 0, 0, 0 };
                try {
                    timeArray = AppUtils.timeDifference(server, new Date());
                    if(Math.abs(timeArray[0]) == 0 && Math.abs(timeArray[1]) == 0 && Math.abs(timeArray[2]) == 0 && Math.abs(timeArray[3]) <= 30){
                        Context context = getApplicationContext();
                        SQLiteDatabase appDb = AppUtils.getDatabase(context);
                        new DatabaseHelper(context);
                        Cursor cursor = appDb.rawQuery("select * from WrongActivationCodeRetryCounter", null );
                        ArrayList<LegacyRetryCounter> objList = new ArrayList<>();
                        if (cursor != null){
                            while (cursor.moveToNext()){
                                LegacyRetryCounter counter = new LegacyRetryCounter();
                                counter.id = cursor.getInt(cursor.getColumnIndex("Id"));
                                counter.counter = cursor.getInt(cursor.getColumnIndex("Counter"));
                                counter.startTime = cursor.getString(cursor.getColumnIndex("StartTime"));
                                objList.add(counter);
                            }
                            cursor.close();
                        }

                        // No wrong-code row exists yet, so the first activation attempt is sent
                        // without a limit check.
                        if (objList.isEmpty()) {
                            // The button is disabled before validation; isCodeValid re-enables it
                            // if the code is rejected.
                            disableButton(btnConfirm);
                            String code = txtcode.getText().toString();
                            String userID = CredentialStore.getMobileNo();
                            String decuserID = DesCipher.decryptHex(cipherKey, userID).substring(5);
                            String newCipheruserID = DesCipher.encryptHex(cipherKey, "00000" + decuserID);
                            if (isCodeValid(code)) {
                                String secureID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                                Account account = new Account(newCipheruserID, secureID, code);
                                sendActivationRequest(account);
                            }
                        } else {
                            // Later attempts are limited by the first row of the wrong-code table,
                            // in the same way the resend branch uses RetryCounter.
                            int currentAccountCounter = objList.get(0).counter;
                            String currentAccountStartTime = objList.get(0).startTime;
                            try {
                                if (isRetryAllowed(currentAccountCounter, currentAccountStartTime, new Date())){
                                    disableButton(btnConfirm);
                                    if (counterResetDue) {
                                        counterResetDue = false;
                                        appDb.beginTransaction();
                                        try{
                                            ContentValues cv = new ContentValues();
                                            if (counterResetTime != null) {
                                                cv.put("StartTime", counterResetTime);
                                            }
                                            cv.put("Counter", 0); // a new counting period
                                            // Same reset as in the resend branch, but applied to
                                            // the wrong-code table row.
                                            appDb.update("WrongActivationCodeRetryCounter", cv, "Id = " + objList.get(0).id, null);
                                            appDb.setTransactionSuccessful();
                                        } finally {
                                            appDb.endTransaction();
                                        }
                                    }
                                    String code = txtcode.getText().toString();
                                    String userID = CredentialStore.getMobileNo();
                                    String decuserID = DesCipher.decryptHex(cipherKey, userID).substring(5);
                                    String newCipheruserID = DesCipher.encryptHex(cipherKey, "00000" + decuserID);
                                    if (isCodeValid(code)) {
                                        String secureID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                                        Account account = new Account(newCipheruserID, secureID, code);
                                        sendActivationRequest(account);
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), "\u062a\u0639\u062f\u0627\u062f \u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0647\u0627\u06cc \u0634\u0645\u0627 \u0628\u06cc\u0634 \u0627\u0632 \u062d\u062f \u0645\u062c\u0627\u0632 \u0627\u0633\u062a.", Toast.LENGTH_LONG).show();
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    } else{
                        Toast.makeText(getApplicationContext(), "\u0644\u0637\u0641\u0627 \u0633\u0627\u0639\u062a \u0648 \u062a\u0627\u0631\u06cc\u062e \u06af\u0648\u0634\u06cc \u0631\u0627 \u0628\u0647 \u0631\u0648\u0632 \u0631\u0633\u0627\u0646\u06cc \u06a9\u0646\u06cc\u062f", Toast.LENGTH_LONG).show();
                        System.out.println("mobile time is = " + new Date());
                        System.out.println("time difference is = " + timeArray[0] + " " + timeArray[1] + " " + timeArray[2]);
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "\u0639\u0645\u0644\u06cc\u0627\u062a \u0628\u0627 \u062e\u0637\u0627 \u0645\u0648\u0627\u062c\u0647 \u0634\u062f", Toast.LENGTH_LONG).show();
                    // Only this branch re-enables its button on an unexpected exception; the
                    // resend branch leaves btnRetryCode as it is.
                    restoreButton(btnConfirm);
                }
            }
        }
    }

    /**
     * Parses the stored start time with the same pattern that the counter writers use; a
     * mismatched string throws ParseException to the caller. When timeArray[0] is 0 and
     * timeArray[1] is below 2, it allows the request only while the counter is under 5: counter 4
     * is allowed and counter 5 is refused. When timeArray[1] is 2 or more, or timeArray[0] is 1 or
     * more, it allows the request and marks a reset from now. A negative timeArray[0] is allowed
     * without a reset.
     */
    public boolean isRetryAllowed(int currentAccountCounter, String currentAccountStartTime, Date currentTime) throws ParseException {
        boolean allowed = false;
        SimpleDateFormat timeFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        // The current time is formatted now so that a reset records the same instant that the
        // check used.
        String currentTimeString = timeFormatter.format(currentTime);
        Date firstAttemptTime = timeFormatter.parse(currentAccountStartTime);
        long[] timeArray = AppUtils.timeDifference(firstAttemptTime, currentTime);
        if (timeArray[0] == 0) {
            if (timeArray[1] < 2) {
                allowed = currentAccountCounter < 5;
            } else {
                allowed = true;
                counterResetDue = true;
                this.counterResetTime = currentTimeString;
            }
        } else if (timeArray[0] < 1) {
            allowed = true;
        } else {
            allowed = true;
            counterResetDue = true;
            this.counterResetTime = currentTimeString;
        }
        return allowed;
    }

    public final void disableButton(AppCompatButton btn) {
        // Removing the listener as well as disabling the button means a click is ignored even if
        // the button is enabled again elsewhere. restoreButton therefore has to attach a new
        // listener.
        btn.setEnabled(false);
        btn.setOnClickListener(null);
    }


    /**
     * Only the two activity buttons are recognised, by reference; any other button is left
     * unchanged.
     */
    public final void restoreButton(AppCompatButton btn) {
        if (btn == btnConfirm) {
            btnConfirm.setEnabled(true);
            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmCode();
                }
            });
        } else if (btn == btnRetryCode) {
            btnRetryCode.setEnabled(true);
            btnRetryCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    retryCode();
                }
            });
        }
    }

    /**
     * Posts a resend request and shows a progress dialog until Volley calls back. Success and
     * server-side failure both increment the RetryCounter row; a transport error does not. Every
     * path ends by restoring the retry button.
     */
    public void sendAuthenticationRequest(CardSummary request){
        String url = "https://otp.bank.example/" + "api/Authentication";

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("\u0644\u0637\u0641\u0627 \u0645\u0646\u062a\u0638\u0631 \u0628\u0645\u0627\u0646\u06cc\u062f...");
        progressDialog.show();

        JSONObject jsonBody = new JSONObject();
        try{
            jsonBody.put("AuthenticationTypeIs", request.authenticationType);
            jsonBody.put("MobileNo", request.mobileNo);
            jsonBody.put("Imei", request.imei);
            jsonBody.put("IpAddress", request.ipAddress);
            jsonBody.put("MobileModelName", request.mobileModelName);
            jsonBody.put("PublicKey", request.publicKey);
        } catch (JSONException e){
            e.printStackTrace();
            restoreButton(btnRetryCode);
        }

        // Called first so that createSocketFactory, which runs next, sets the final process-wide
        // default socket factory.
        installDefaultTrust();
        // The queue uses HurlStack with the pinned factory, so this request trusts only the
        // certificate loaded from the raw resource. If createSocketFactory returned null,
        // HurlStack falls back to its default connection handling.
        RequestQueue queue = Volley.newRequestQueue(this, new HurlStack(null, createSocketFactory()));
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Starts from the internal-error code so that a response missing ResponseCode is
                // treated as a failure.
                Integer responseCode = ErrorCode.InternalError.code;
                String responseDescription = "";
                try {
                    responseCode = response.getInt("ResponseCode");
                    responseDescription = response.getString("ResponseDesc");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (responseCode == ErrorCode.Success.code) {
                    Toast.makeText(getApplicationContext(), "\u06a9\u062f \u0641\u0639\u0627\u0644 \u0633\u0627\u0632\u06cc \u0627\u0631\u0633\u0627\u0644 \u0634\u062f", Toast.LENGTH_LONG).show();
                    // The count goes up even when the server reports an error, so each answered
                    // request counts against the limit of 5.
                    incrementRetryCounter(ActivationActivity.this);
                    progressDialog.dismiss();
                } else {
                    incrementRetryCounter(ActivationActivity.this);
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), responseDescription, Toast.LENGTH_LONG).show();
                }
                restoreButton(btnRetryCode);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), "\u067e\u0627\u0633\u062e\u06cc \u0627\u0632 \u0633\u0631\u0648\u0631 \u062f\u0631\u06cc\u0627\u0641\u062a \u0646\u0634\u062f", Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
                restoreButton(btnRetryCode);
            }

        }) {

            @Override
            public Map<String, String> getHeaders() {
                // The credential pair is Base64-encoded with NO_WRAP, which keeps a line break out
                // of the Authorization header value.
                String creds = String.format("%s:%s", "USERNAME", "PASSWORD");
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("Authorization", auth);
                return params;
            }
        };

        // A zero initial timeout is passed by HurlStack to the connection's connect and read
        // timeouts, where zero means no timeout; retries use Volley's default count and backoff.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add the request to the RequestQueue.
        queue.add(jsonObjReq);
    }


    /**
     * Loads all RetryCounter rows through the DAO and hands them to updateCounter with a fresh
     * object to fill in.
     */
    public static void incrementRetryCounter(ActivationActivity act) {
        RetryCounterDao dao = new RetryCounterDao(act.getApplicationContext());
        RetryCounter counter = new RetryCounter();
        List<RetryCounter> counterList = dao.getAll();
        updateCounter(dao, counter, counterList);
    }

    /**
     * An empty list inserts a row with counter 1. Otherwise the loop leaves the last row's id and
     * counter + 1 in counter, and only that row is updated. For example, one row with counter 3
     * becomes 4. StartTime is moved to now on every increment, so isRetryAllowed measures from the
     * most recent request.
     */
    static void updateCounter(RetryCounterDao dao, RetryCounter counter, List<RetryCounter> counterList) {
        Date currentDateTime = Calendar.getInstance().getTime();
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        String currentDateTimeString = format.format(currentDateTime);
        if (counterList.isEmpty()) {
            counter.counter = 1;
            counter.startTime = currentDateTimeString;
            dao.insert(counter);
        } else {
            for (int i = 0; i < counterList.size(); ++i) {
                counter.counter = counterList.get(i).counter + 1;
                counter.startTime = currentDateTimeString;
                counter.id = counterList.get(i).id;
            }
            dao.update(counter);
        }
    }

    /**
     * Posts the entered code. On success it marks the app active and moves on to password
     * creation. A wrong-code reply increments the wrong-code counter, while other errors only show
     * the server's description. Every path ends by re-enabling the confirm button.
     */
    public void sendActivationRequest(Account request){
        String url = "https://otp.bank.example/" + "api/Activation";

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("\u0644\u0637\u0641\u0627 \u0645\u0646\u062a\u0638\u0631 \u0628\u0645\u0627\u0646\u06cc\u062f...");
        progressDialog.show();

        JSONObject jsonBody = new JSONObject();
        try{
            jsonBody.put("ActivationCode", request.activationCode);
            jsonBody.put("Imei", request.imei);
            jsonBody.put("MobileNo", request.mobileNo);
        } catch (JSONException e){
            e.printStackTrace();
        }

        installDefaultTrust();
        RequestQueue queue = Volley.newRequestQueue(this, new HurlStack(null, createSocketFactory()));
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Integer responseCode = ErrorCode.InternalError.code;
                String responseDescription = "";
                try {
                    responseCode = response.getInt("ResponseCode");
                    responseDescription = response.getString("ResponseDesc");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Success stores IsActive as true and sets the cached mobile field to true.
                // CLEAR_TOP drops any copy of CreatePasswordActivity left above in the back stack,
                // and finish removes this screen.
                if (responseCode == ErrorCode.Success.code) {
                    AppUtils.putString("IsActive", "true");
                    CredentialStore.mobileNoCache = "true";
                    progressDialog.dismiss();
                    Intent intent = new Intent(getApplicationContext(), CreatePasswordActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    // Only the wrong-code reply counts toward the limit checked in the confirm
                    // branch; other error codes do not change the counter.
                    if (responseCode == ErrorCode.WrongActivationCode.code) {
                        Toast.makeText(getApplicationContext(), responseDescription, Toast.LENGTH_LONG).show();
                        incrementWrongCodeCounter(ActivationActivity.this);
                    } else {
                        Toast.makeText(getApplicationContext(), responseDescription, Toast.LENGTH_LONG).show();
                    }

                    progressDialog.dismiss();
                }
                // This also runs after finish on success; it only re-attaches a listener to the
                // button of a screen that is closing.
                restoreButton(btnConfirm);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), "\u067e\u0627\u0633\u062e\u06cc \u0627\u0632 \u0633\u0631\u0648\u0631 \u062f\u0631\u06cc\u0627\u0641\u062a \u0646\u0634\u062f", Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
                restoreButton(btnConfirm);
            }

        }) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                // Builds the same Basic Authorization and JSON Content-Type headers as the resend
                // request.
                String creds = String.format("%s:%s", "USERNAME", "PASSWORD");
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("Authorization", auth);
                return params;
            }
        };


        // Same zero timeout and default retry settings as the resend request.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add the request to the RequestQueue.
        queue.add(jsonObjReq);
    }


    /**
     * Uses raw SQL on the wrong-code table and mirrors updateCounter. With no rows, it inserts
     * counter 1 at now. Otherwise it updates the last row read to counter + 1, with StartTime set
     * to now. For example, a row with counter 2 becomes 3.
     */
    public static void incrementWrongCodeCounter(ActivationActivity act) {
        Context context = act.getApplicationContext();
        SQLiteDatabase appDb = AppUtils.getDatabase(context);
        new DatabaseHelper(context);
        Cursor cursor = appDb.rawQuery("select * from WrongActivationCodeRetryCounter", null );
        ArrayList<LegacyRetryCounter> objList = new ArrayList<>();
        if (cursor != null){
            while (cursor.moveToNext()){
                LegacyRetryCounter counter = new LegacyRetryCounter();
                counter.id = cursor.getInt(cursor.getColumnIndex("Id"));
                counter.counter = cursor.getInt(cursor.getColumnIndex("Counter"));
                counter.startTime = cursor.getString(cursor.getColumnIndex("StartTime"));
                objList.add(counter);
            }
            cursor.close();
        }

        Date currentDateTime = Calendar.getInstance().getTime();
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        String currentDateTimeString = format.format(currentDateTime);

        // These stay 0 only on the insert path; on the update path the loop always overwrites
        // them.
        int newCounter = 0;
        int id = 0;

        if (objList.isEmpty()) {
            appDb.beginTransaction();
            try{
                ContentValues cv = new ContentValues();
                cv.put("StartTime", currentDateTimeString);
                cv.put("Counter", 1);
                appDb.insert("WrongActivationCodeRetryCounter",null, cv);
                appDb.setTransactionSuccessful();
            } finally {
                appDb.endTransaction();
            }
        } else {
            String startTime = null;
            for (int i = 0; i < objList.size(); ++i) {
                newCounter = objList.get(i).counter + 1;
                id = objList.get(i).id;
                startTime = currentDateTimeString;
            }
            appDb.beginTransaction();
            try {
                ContentValues cv = new ContentValues();
                if (startTime != null) {
                    cv.put("StartTime", startTime);
                }
                if(newCounter!=0) {
                    cv.put("Counter", newCounter);
                }
                // The id is an int concatenated into the WHERE clause, so no selection arguments
                // are needed.
                appDb.update("WrongActivationCodeRetryCounter", cv, "Id = " + id, null);
                appDb.setTransactionSuccessful();
            } finally {
                appDb.endTransaction();
            }
        }
    }

    /**
     * Sets the process-wide default HTTPS factory to one that uses the platform trust store, which
     * a null KeyStore in tmf.init selects. Any failure is only printed, leaving the previous
     * default in place.
     */
    public final void installDefaultTrust() {
        // Use the platform's trust store for the default HTTPS socket factory
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, tmf.getTrustManagers(), new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds a trust store holding only the X.509 certificate read from the raw resource ghbi. It
     * installs that store, and a host-name check, as process-wide defaults for HttpsURLConnection,
     * then returns the same factory for Volley. Any listed exception is printed and null is
     * returned.
     */
    public final SSLSocketFactory createSocketFactory() {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream caInput = getResources().openRawResource(R.raw.ghbi);
            Certificate ca;
            try {
                ca = cf.generateCertificate(caInput);
                Log.e("CERT", "ca=" + ((X509Certificate) ca).getSubjectDN());
            } finally {
                // The stream is closed in finally even when parsing the certificate fails.
                caInput.close();
            }


            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with null creates an empty in-memory key store, so the bundled certificate
            // is the only trust anchor.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            // Affects every HttpsURLConnection in the process from now on. It logs the negotiated
            // cipher suite and accepts a host only when the name matches one fixed host exactly.
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String s, SSLSession sslSession) {
                    Log.e("CipherUsed", sslSession.getCipherSuite());
                    return s.compareTo("otp.bank.example") == 0; //The Hostname of your server
                }
            });

            // Create an SSLContext that uses our TrustManager
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);

            // Replaces the platform-trust default set earlier by installDefaultTrust, so later
            // default HTTPS connections are pinned too.
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());

            return context.getSocketFactory();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        // Reached only after one of the caught exceptions, so callers receive null and no pinned
        // factory.
        return null;
    }


}
