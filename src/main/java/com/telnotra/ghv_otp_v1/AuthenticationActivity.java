/*
 * Collects a mobile number, checks the phone-state permission, and posts the number, encrypted
 * with DesCipher, to api/Authentication. The post also carries device details and a key-store
 * public key, over a socket factory built from a raw certificate. On a Success response code it
 * stores the encrypted number under MobileNo, records a request through
 * ActivationActivity.updateCounter and moves to ActivationActivity. Any other code shows the
 * server's ResponseDesc, and a transport failure shows a no-reply toast. The send button is
 * disabled from the moment a request is built until either listener runs.
 */
package com.telnotra.ghv_otp_v1;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import app.core.common.helper.util.AppUtils;
import app.otp.card.AuthHostnameVerifier;
import app.otp.card.PermissionDialogListener;
import app.otp.storage.RetryCounterDao;
import app.otp.storage.model.RetryCounter;
import otp.crypto.DesCipher;
import otp.crypto.DeviceInfo;
import otp.crypto.ErrorCode;
import otp.crypto.RequestType;
import otp.crypto.RsaKeys;

/**
 * Registers the mobile number with the bank, which sends the activation code by SMS.
 */
public class AuthenticationActivity extends AppCompatActivity {

    /**
     * sendMobileNo walks this array and stops at the first permission not granted.
     */
    public static final String[] REQUIRED_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE};

    public Activity currentActivity;
    public EditText txtMobile;
    public AppCompatButton btnSend;
    /**
     * DesCipher key for the mobile number. It is set in onCreate, which must run before
     * sendMobileNo.
     */
    public String cipherKey;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication);
        // Forces right-to-left layout whatever the device locale.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // This replaces the static SERIF typeface for the whole process, not only for this screen.
        AppUtils.applyFont(this, "SERIF", "fonts/BYekan.ttf");
        currentActivity = this;
        cipherKey = "CHANGEME";

        txtMobile = findViewById(R.id.txt_mobile);
        btnSend = findViewById(R.id.btn_send);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMobileNo();
            }
        });
    }

    public void sendMobileNo() {
        for (String permission : REQUIRED_PERMISSIONS) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // While any permission is missing, no request is built; the user gets this dialog
                // instead.
                new AlertDialog.Builder(this, R.style.AlertDialogCustom)
                        .setMessage("برای ادامه، لطفا دسترسی های لازم را به برنامه بدهید")
                        .setPositiveButton("تأیید", new PermissionDialogListener(this))
                        .create().show();
                return;
            }
        }
        String mobileNo = txtMobile.getText().toString();
        // Only the length is checked, so any 11 characters pass. A 10-digit "0912000000" gets the
        // toast and sends nothing.
        if (mobileNo.length() != 11) {
            Toast.makeText(this, "لطفا شماره موبایل را درست وارد نمائید", Toast.LENGTH_LONG).show();
            return;
        }
        // Disabled before the request so repeated taps cannot queue more; both listeners enable it
        // again.
        btnSend.setEnabled(false);
        // Five zeros make 16 characters: "09120000001" becomes "0000009120000001", which
        // AuthenticationActivityTest decrypts back.
        final String cipherMobileNo = DesCipher.encryptHex(cipherKey, "00000" + mobileNo);
        DeviceInfo deviceInfo = new DeviceInfo(this);
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("AuthenticationTypeIs", RequestType.FirstRequest.code);
            jsonBody.put("MobileNo", cipherMobileNo);
            // The value sent under the Imei key is the device's ANDROID_ID.
            jsonBody.put("Imei", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
            jsonBody.put("IpAddress", deviceInfo.getIpAddress());
            jsonBody.put("MobileModelName", deviceInfo.getModelName());
            jsonBody.put("PublicKey", RsaKeys.createKeyStoreKey(this));
        } catch (JSONException e) {
            // A JSONException leaves the body with only the fields put before it, and the request
            // is still sent.
            e.printStackTrace();
        }

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("لطفا منتظر بمانید...");
        progressDialog.show();
        RequestQueue queue = Volley.newRequestQueue(this, new HurlStack(null, createSocketFactory()));
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://otp.server.example/" + "api/Authentication", jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressDialog.dismiss();
                        btnSend.setEnabled(true);
                        // A reply without ResponseCode defaults to InternalError's code, so it
                        // takes the failure branch.
                        if (response.optInt("ResponseCode", ErrorCode.InternalError.code) == ErrorCode.Success.code) {
                            // The encrypted hex form is stored, not the plain number.
                            AppUtils.putString("MobileNo", cipherMobileNo);
                            RetryCounterDao dao = new RetryCounterDao(getApplicationContext());
                            // A fresh RetryCounter and every stored row go to updateCounter;
                            // ActivationActivityTest then sees RetryCounter at 1 right after
                            // registration.
                            ActivationActivity.updateCounter(dao, new RetryCounter(), dao.getAll());
                            startActivity(new Intent(getApplicationContext(), ActivationActivity.class));
                            // finish keeps this screen off the back stack once the number is
                            // accepted.
                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(), response.optString("ResponseDesc"), Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        btnSend.setEnabled(true);
                        Toast.makeText(getApplicationContext(), "پاسخی از سرور دریافت نشد", Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                String creds = String.format("%s:%s", "USERNAME", "PASSWORD");
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                // NO_WRAP keeps the Base64 value on one line, because a line break inside a header
                // value would corrupt the header.
                params.put("Authorization", "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP));
                return params;
            }
        };
        // Volley passes the 0 ms timeout to HttpURLConnection's connect and read timeouts, where 0
        // means waiting without a limit.
        request.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    // trusts only the bank's certificate (raw/ghbi) and its host name
    public SSLSocketFactory createSocketFactory() {
        // Any exception from opening the resource through creating the SSLContext is logged, and
        // null is returned.
        try {
            InputStream caInput = getResources().openRawResource(R.raw.ghbi);
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) initialises an empty key store; without it, setCertificateEntry
            // throws.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(caInput));
            caInput.close();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            // This sets the host-name check for every HttpsURLConnection in the process, not only
            // this queue, and it stays set after the activity ends.
            HttpsURLConnection.setDefaultHostnameVerifier(new AuthHostnameVerifier(this));
            SSLContext context = SSLContext.getInstance("TLS");
            // With no key managers, the client presents no certificate of its own; a null
            // SecureRandom selects the default one.
            context.init(null, tmf.getTrustManagers(), null);
            return context.getSocketFactory();
        } catch (Exception e) {
            Log.e("AuthenticationActivity", "no socket factory", e);
            return null;
        }
    }
}
