/*
 * Registers a card with the server from the serial, activation code and title the user types, then
 * stores the returned card number and OTP key locally. The button starts FetchServerTimeTask,
 * which reads network time off the main thread. Its onPostExecute then checks the device clock
 * against that time, validates the three fields, consults the stored retry counter through
 * shouldAllowRetry, and calls requestOtp. requestOtp posts the details over TLS. Its listener
 * either saves the card and switches to the list through showCardsFragment, or, for three server
 * error codes, calls updateRetryCounter. cryptoKey must be set in onCreateView before any of this
 * runs, and counterResetDue with counterResetTime carry a reset decision from shouldAllowRetry
 * back to onPostExecute.
 */
package app.otp.card;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.Volley;

import androidx.fragment.app.FragmentTransaction;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.telnotra.ghv_otp_v1.MainActivity;
import com.telnotra.ghv_otp_v1.R;

import app.core.common.helper.util.AppUtils;
import app.otp.storage.AddCardRetryCounterDao;
import app.otp.storage.CardDao;
import app.otp.storage.CredentialStore;
import app.otp.storage.model.AddCardRetryCounter;
import app.otp.storage.model.CardDetails;
import app.otp.storage.model.CardItem;
import otp.crypto.DesCipher;
import otp.crypto.ErrorCode;
import otp.crypto.RsaKeys;
import app.otp.crypto.time.NtpClient;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for adding a card's details.
 */

public class AddCardFragment extends Fragment {

    /**
     * These are bound in onCreateView. onPostExecute reads them and the success path of requestOtp
     * clears them, so both need the view to exist.
     */
    public EditText serialEditText;
    public EditText activationCodeEditText;
    public EditText titleEditText;

    /**
     * Clicking it calls fetchServerTime, which starts the add-card flow.
     */
    public AppCompatButton requestOtpButton;

    /**
     * Key given to every DesCipher call here: decrypting and re-encrypting the stored mobile
     * number, encrypting the card number, and re-encrypting the OTP key. It is only assigned in
     * onCreateView, so it is null until the view has been created.
     */
    public String cryptoKey;

    /**
     * Both are replaced with new objects each time updateRetryCounter or onPostExecute uses them,
     * rather than being kept from one call to the next.
     */
    public AddCardRetryCounterDao retryCounterStore;
    public AddCardRetryCounter retryCounter;

    /**
     * Set together by shouldAllowRetry when the counting period has passed. onPostExecute uses
     * counterResetTime as the new start time when it writes the reset.
     */
    public String counterResetTime;
    /**
     * Stays true until onPostExecute consumes it; shouldAllowRetry only ever sets it, never clears
     * it.
     */
    public boolean counterResetDue = false;

    /**
     * Lets the background thread of FetchServerTimeTask trigger a toast. Because the handler is
     * bound to the main looper, messages sent from doInBackground are handled on the UI thread,
     * where Toast can be shown.
     */
    public Handler errorHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            // The message and the exception it carries are ignored; every failure shows the same
            // fixed text.
            Toast.makeText(getContext(), "\u0639\u0645\u0644\u06cc\u0627\u062a \u0628\u0627 \u062e\u0637\u0627 \u0645\u0648\u0627\u062c\u0647 \u0634\u062f", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Selects the cards tab. When a fragment tagged "1" exists, it is swapped for a new
     * CardListFragment, which reloads the list from CardDao and so includes the card just saved.
     */
    public void showCardsFragment() {
        BottomNavigationView navigation = getActivity().findViewById(R.id.navigation);
        navigation.setSelectedItemId(R.id.navigation_cards);

        // replace the fragment tagged "1" with a new card list
        Fragment oldCardsFragment = getFragmentManager().findFragmentByTag("1");
        // If no fragment has tag "1", only the tab selection above happens and nothing is swapped.
        if (oldCardsFragment != null) {
            FragmentTransaction removeTransaction = getFragmentManager().beginTransaction();
            removeTransaction.remove(oldCardsFragment);
            removeTransaction.commit();

            // The new list is recorded in both static fields of MainActivity and added under the
            // same tag "1", so a later call finds it and replaces it again.
            CardListFragment cardListFragment = new CardListFragment();
            MainActivity.currentFragment = cardListFragment;
            MainActivity.cardsFragment = cardListFragment;

            // Removal and addition are committed as two separate transactions, the removal first.
            FragmentTransaction addTransaction = getFragmentManager().beginTransaction();
            addTransaction.add(R.id.fragment_container, cardListFragment, "1");
            addTransaction.commit();

            System.out.println("go to main");
        }
    }

    /**
     * Sends the card details to the OTP generation endpoint and handles the reply asynchronously.
     * The method returns as soon as the request is queued, leaving the progress dialog open until
     * a listener branch dismisses it.
     */
    public void requestOtp(final CardDetails details, final String cardTitle) {

        String url = "https://otp.server.example/" + "api/OtpGenerate";

        final Context context = getContext();
        // Uses the context captured at call time, while the listeners below call getContext()
        // again when the reply arrives.
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("\u0644\u0637\u0641\u0627 \u0645\u0646\u062a\u0638\u0631 \u0628\u0645\u0627\u0646\u06cc\u062f...");
        progressDialog.show();

        // If a put throws, the exception is only printed and the partly filled body is still sent.
        JSONObject jsonBody = new JSONObject();//Map-like object
        try {
            jsonBody.put("MobileNo", details.mobileNo);
            jsonBody.put("Imei", details.imei);
            jsonBody.put("ActivitionCodePrint", details.activationCodePrint);
            jsonBody.put("ActivitionCodeSm", details.activationCodeSms);
            jsonBody.put("Data", details.data);
            jsonBody.put("OtpDuration", details.otpDuration);
            jsonBody.put("Sign", details.sign);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Stays null if any certificate or TLS step below throws, because each exception is only
        // printed; HurlStack then receives that null.
        SSLSocketFactory sf = null;

        CertificateFactory cf;
        try {
            cf = CertificateFactory.getInstance("X.509");
            // The trust anchor is a single X.509 certificate read from the raw resource ghbi. The
            // finally block closes the stream even if parsing fails.
            InputStream caInput = getResources().openRawResource(R.raw.ghbi);
            Certificate ca;
            try {
                ca = cf.generateCertificate(caInput);
                // Logs the subject of the loaded certificate at error level. The cast holds
                // because an X.509 factory returns X509Certificate instances.
                Log.e("CERT", "ca=" + ((X509Certificate) ca).getSubjectDN());
            } finally {
                caInput.close();
            }

            // create a KeyStore holding the trusted certificate
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with null creates an empty in-memory store that then holds only this one
            // certificate under alias "ca". The trust manager built from it therefore anchors
            // chains only at that certificate.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // create the trust manager
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            // This sets the default verifier for every HttpsURLConnection created afterwards in
            // the process, not just this request. OtpHostnameVerifier accepts a single fixed host
            // name.
            HttpsURLConnection.setDefaultHostnameVerifier(new OtpHostnameVerifier(this));

            // create a TLS context using that trust manager
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);
            // The same factory is installed as the process-wide default and kept in sf for
            // HurlStack, so Volley's connections and other HttpsURLConnection users share this
            // trust setup.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
            sf = sslContext.getSocketFactory();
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

        // A new request queue is created on every call.
        RequestQueue volleyQueue = Volley.newRequestQueue(context, new HurlStack(null, sf));
        // Posts jsonBody as the request body. Volley delivers both listeners on the main thread,
        // which is why they can touch views and show toasts directly.
        Request req = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                new Response.Listener<JSONObject>() {//Response
                    @Override
                    public void onResponse(JSONObject json_response) {
                        try {
                            Integer otp_pass_type = 0;
                            // The InternalError default is overwritten at once by getInt. If
                            // ResponseCode is missing, getInt throws JSONException and control
                            // goes to the catch below.
                            Integer response_code = ErrorCode.InternalError.code;
                            response_code = json_response.getInt("ResponseCode");
                            String response_desc = json_response.getString("ResponseDesc");
                            System.out.println("add card response code = " + response_code);
                            System.out.println("add card response dec = " + response_desc);
                            String card_no;
                            String otp_key;

                            // OtpPassType, OtpKey, CardNo and OtpDuration are read only on
                            // success. A missing field throws JSONException before anything is
                            // written to CardDao.
                            if (response_code == ErrorCode.Success.code) {
                                otp_pass_type = json_response.getInt("OtpPassType");
                                otp_key = json_response.getString("OtpKey");
                                card_no = json_response.getString("CardNo");
                                Integer otp_duration = json_response.getInt("OtpDuration");

                                System.out.println("\u0645\u0634\u062e\u0635\u0627\u062a \u06a9\u0627\u0631\u062a = " + otp_pass_type + " " + otp_duration);
                                // getContext() is called again here, so the fragment must still be
                                // attached when the reply arrives.
                                CardDao db = new CardDao(getContext());
                                CardItem item = new CardItem();
                                item.cardTitle = cardTitle;
                                // Every card added here is written with cardIndex "0".
                                item.cardIndex = "0";
                                // The card number is kept only as encrypted Base64, and this same
                                // ciphertext is the key passed to getByCardNo below. A repeat
                                // registration finds the earlier row only if encryption gives
                                // identical output for the same input.
                                String encard_no = DesCipher.encryptBase64(cryptoKey, card_no);
                                System.out.println("encard no set");
                                item.cardNo = encard_no;
                                // OtpPassType 1 fills slot 1 (otpDuration1, tokenPassword1). Any
                                // other value, including 0, fills slot 2. The item built here
                                // carries only the chosen slot.
                                if (otp_pass_type == 1) {
                                    item.otpDuration1 = otp_duration;
                                    // The server sends the key hex-encoded and encrypted. It is
                                    // decrypted with cryptoKey, then encrypted again as Base64 for
                                    // local storage.
                                    String otp_key_plain = DesCipher.decryptHex(cryptoKey, otp_key);
                                    String otp_key_encrypted = DesCipher.encryptBase64(cryptoKey, otp_key_plain);
                                    System.out.println("otp encryptLocal key1 set");
                                    item.tokenPassword1 = otp_key_encrypted;
                                } else {
                                    item.otpDuration2 = otp_duration;
                                    String otp_key_plain = DesCipher.decryptHex(cryptoKey, otp_key);
                                    String otp_key_encrypted = DesCipher.encryptBase64(cryptoKey, otp_key_plain);
                                    System.out.println("otp encryptLocal key2 set");
                                    item.tokenPassword2 = otp_key_encrypted;
                                }

                                // Looks up an existing row by the encrypted card number; the check
                                // below treats an id of 0 as "no such row".
                                CardItem item2 = db.getByCardNo(encard_no);
                                System.out.println("\u0645\u0634\u062e\u0635\u0627\u062a \u06a9\u0627\u0631\u062a \u0641\u0639\u0644\u06cc = " + item2.otpDuration1+ " " + item2.id+ " " + item2.cardTitle+ " " + item2.cardIndex + " " + item2.otpDuration2);
                                // For a new card the item is inserted. Otherwise the item is given
                                // the stored row's id and passed to update.
                                if (item2.id == 0) {
                                    db.insert(item);
                                    System.out.println("\u06a9\u0627\u0631\u062a \u0627\u0636\u0627\u0641\u0647 \u0634\u062f");
                                } else {
                                    item.id = item2.id;
                                    db.update(item);
                                    System.out.println("\u06a9\u0627\u0631\u062a \u0622\u067e\u062f\u06cc\u062a \u0634\u062f");
                                }

                                Toast.makeText(getContext(), "\u06a9\u0627\u0631\u062a \u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u062b\u0628\u062a \u0634\u062f", Toast.LENGTH_LONG).show();
                                System.out.println("\u06a9\u0627\u0631\u062a \u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u062b\u0628\u062a \u0634\u062f");

                                // The fields are emptied only on success. After a failure they
                                // keep what the user typed, so it can be corrected and resent.
                                titleEditText.setText("");
                                serialEditText.setText("");
                                activationCodeEditText.setText("");

                                progressDialog.dismiss();
                                // The dialog is dismissed before showCardsFragment replaces the
                                // list fragment.
                                showCardsFragment();
                            } else if (response_code == ErrorCode.ActivateOtpError.code || response_code == ErrorCode.OtpApiError.code || response_code == ErrorCode.InvalidAccountNo.code) {
                                // These three codes are the only replies that count towards the
                                // retry limit; the toast shows the server's own description.
                                Toast.makeText(getContext(), response_desc, Toast.LENGTH_LONG).show();

                                // Each such failure increments the stored counter and moves its
                                // start time to now.
                                updateRetryCounter(AddCardFragment.this);

                                progressDialog.dismiss();
                            } else {
                                // Any other non-success code shows the description but leaves the
                                // retry counter unchanged.
                                Toast.makeText(getContext(), response_desc, Toast.LENGTH_LONG).show();
                                progressDialog.dismiss();
                            }

                        } catch (JSONException e) {
                            // A missing or mistyped field in the reply ends here with a fixed
                            // error toast. Nothing is saved and the counter is untouched.
                            e.printStackTrace();
                            progressDialog.dismiss();
                            Toast.makeText(getContext(), "\u0639\u0645\u0644\u06cc\u0627\u062a \u0628\u0627 \u062e\u0637\u0627 \u0645\u0648\u0627\u062c\u0647 \u0634\u062f", Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {//Error
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures, timeouts and HTTP error statuses arrive here and never touch
                // the retry counter.
                Toast.makeText(getContext(), "\u067e\u0627\u0633\u062e\u06cc \u0627\u0632 \u0633\u0631\u0648\u0631 \u062f\u0631\u06cc\u0627\u0641\u062a \u0646\u0634\u062f", Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // The headers are rebuilt on each call: a JSON content type and a Basic
                // Authorization value built from the formatted user:password pair.
                Map<String, String> map = new HashMap<>();
                String creds = String.format("%s:%s", "USERNAME", "PASSWORD");
                // NO_WRAP keeps the Base64 text on one line, because a line break inside a header
                // value would corrupt it.
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                map.put("Content-Type", "application/json");
                map.put("Authorization", auth);
                return map;
            }
        };
        // HurlStack passes the 0 ms initial timeout to the connection's connect and read timeouts,
        // where 0 means no limit. The retry count and backoff multiplier are Volley's defaults.
        req.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        volleyQueue.add(req);
    }

    /**
     * Increases the stored number of failed add-card requests.
     */
    public static void updateRetryCounter(AddCardFragment obj)
    {
        // Because the method is static, it receives the fragment as obj and overwrites its
        // retryCounterStore and retryCounter fields with fresh objects.
        obj.retryCounterStore = new AddCardRetryCounterDao(obj.getContext());
        obj.retryCounter = new AddCardRetryCounter();

        // read the counter records
        List<AddCardRetryCounter> retryCounterList = obj.retryCounterStore.getAll();

        // The timestamp comes from the device clock, not the NTP time. It uses the same pattern
        // that shouldAllowRetry parses.
        Calendar c = Calendar.getInstance();
        Date currentSystemTime = c.getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        String currentTimeForSave = simpleDateFormat.format(currentSystemTime);

        // no record yet: insert one
        if(retryCounterList.isEmpty())
        {
            // On the first failure, a row is created with counter 1 and a start time of now.
            obj.retryCounter.counter = 1;
            obj.retryCounter.startTime = currentTimeForSave;

            obj.retryCounterStore.insert(obj.retryCounter);
        }
        else // otherwise increment the stored counter by one
        {
            // Each pass overwrites the same three fields, so after the loop they hold the last
            // row's id and that row's counter plus one; only that row is updated. With a single
            // row whose counter is 3, the counter becomes 4 and its start time moves to now.
            for(int i=0; i< retryCounterList.size(); ++i)
            {
                obj.retryCounter.counter = retryCounterList.get(i).counter + 1;
                obj.retryCounter.startTime = currentTimeForSave;
                obj.retryCounter.id = retryCounterList.get(i).id;
            }
            // Because startTime moves to now on each failure, shouldAllowRetry measures its period
            // from the most recent failure.
            obj.retryCounterStore.update(obj.retryCounter);
        }
    }

    // Returns false only when the attempt limit is reached inside the current period;
    // when the period has run out it flags the counter for a reset.
    public boolean shouldAllowRetry(int counter, String startTime, Date currentSystemTime) throws ParseException
    {
        // The pattern must match what updateRetryCounter and the reset in onPostExecute write. A
        // string in any other layout makes parse throw ParseException, which the caller catches.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        // current date and time as a string
        String currentTimeForSave = simpleDateFormat.format(currentSystemTime);

        // parse the saved start time
        Date savedTime = simpleDateFormat.parse(startTime);

        // AppUtils.timeDifference returns an array of differences between savedTime and
        // currentSystemTime; only its first two elements are used here.
        long[] timeArray= AppUtils.timeDifference(savedTime, currentSystemTime);

        // When element 0 is zero, element 1 decides. Below 2, the counter limit applies; at 2 or
        // more, a reset is flagged and the request is allowed.
        if(timeArray[0] == 0) {
            if (timeArray[1] < 2) {
                // Worked cases: counter 4 with element 1 equal to 1 gives true, and counter 5 with
                // the same difference gives false. This is the only path that returns false.
                if (counter < 5) {
                    return true;
                } else {
                    return false;
                }
            } else {
                // The current time becomes the pending start time; onPostExecute writes the row,
                // not this method.
                counterResetDue = true;
                counterResetTime = currentTimeForSave;
                return true;
            }
        }
        else if (timeArray[0] < 1) {
            // Zero is handled above, so this branch runs only when element 0 is negative. It
            // allows the request without flagging a reset.
            return true;
        }
        else {
            // When element 0 is 1 or more, the request is allowed and a reset to the current time
            // is flagged.
            counterResetDue = true;
            counterResetTime = currentTimeForSave;
            return true;
        }
    }

    /**
     * Starts the network time lookup. The rest of the add-card flow continues in
     * FetchServerTimeTask.onPostExecute on the main thread.
     */
    public void fetchServerTime() {
        FetchServerTimeTask task = new FetchServerTimeTask();
        // Each click creates a new task, because an AsyncTask instance can be executed only once.
        task.execute();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_add_card, container, false);

        //متصل کردن مسیر به ویرایشگر
        serialEditText = root.findViewById(R.id.txt_serial_token);
        activationCodeEditText = root.findViewById(R.id.txt_activition_code_token);
        titleEditText = root.findViewById(R.id.txt_card_title);

        requestOtpButton = root.findViewById(R.id.btn_req_otp);
        requestOtpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchServerTime();
            }
        });

        // The key is assigned here, not at its declaration, so it is only usable once the view has
        // been created.
        cryptoKey = "CHANGEME";

        return root;
    }

    /**
     * As an inner class, the task reads the fragment's views, cryptoKey and retry fields directly.
     */
    public class FetchServerTimeTask extends AsyncTask<Void, Void, Date> {

        @Override
        public Date doInBackground(Void... params) {
            // The method returns null when the query fails, and onPostExecute treats null as "no
            // server time".
            Date date = null;
            try {
                NtpClient client = new NtpClient();
                try {
                    client.timeout = 60000;
                    // Queries the NTP host time.nist.gov; the DNS lookup and the request both run
                    // on this background thread.
                    client.request(InetAddress.getByName("time.nist.gov"), client.port, null, -1);
                    date = client.readTime();
                } catch(Exception e) {
                    // The toast is posted through errorHandler rather than shown here, because
                    // this background thread has no Looper.
                    errorHandler.obtainMessage(0, e).sendToTarget();
                } finally {
                    // The client is closed whether or not the query succeeded.
                    client.close();
                }
            } catch (IOException e) {
                // An IOException from creating or closing the client is only logged, with no
                // toast.
                Log.e("ServerTimeAscync", "error getting time: ", e);
            }
            return date;
        }

        @Override
        public void onPostExecute(Date serverTime) {
            super.onPostExecute(serverTime);
            try {
                System.out.println("card server time is = " + serverTime);

                // The inputs are read on the main thread after the lookup, so any text typed while
                // it ran is used.
                String activation_code = activationCodeEditText.getText().toString();
                String serial_token = serialEditText.getText().toString();
                String card_title = titleEditText.getText().toString();

                // The stored mobile number is decrypted, its first five characters are replaced by
                // "00000", and the result is encrypted again as hex. For a decrypted value of
                // "ABCDE1234", the plaintext sent is "000001234". A value shorter than five
                // characters makes substring throw, which ends in the catch at the bottom.
                String mobile_no = CredentialStore.getMobileNo();
                mobile_no = DesCipher.decryptHex(cryptoKey, mobile_no);
                mobile_no = mobile_no.substring(5);
                mobile_no = DesCipher.encryptHex(cryptoKey, "00000" + mobile_no);

                String imei;

                // The device clock reading that is compared with the NTP time.
                Date c = new Date();

                // A null serverTime skips every check and the request, and this method shows no
                // toast for it.
                if (serverTime != null) {
                    long[] timeArray = AppUtils.timeDifference(serverTime, c);

                    // The clocks count as in step only when the first three difference elements
                    // are zero and the fourth is at most 30 in absolute value. Otherwise the
                    // request is refused before any field is checked.
                    if (Math.abs(timeArray[0]) == 0 && Math.abs(timeArray[1]) == 0 && Math.abs(timeArray[2]) == 0 && Math.abs(timeArray[3]) <= 30) {
                        // Fields are checked in order (title, then serial, then activation code),
                        // and only the first problem is reported. The serial and activation code
                        // must each be exactly 8 characters, and the length test alone already
                        // rejects empty input.
                        if (card_title.equals("")) {
                            Toast.makeText(getContext(), "\u0644\u0637\u0641\u0627 \u0639\u0646\u0648\u0627\u0646 \u06a9\u0627\u0631\u062a \u0631\u0627 \u0648\u0627\u0631\u062f \u0646\u0645\u0627\u0626\u06cc\u062f", Toast.LENGTH_LONG).show();
                        } else if ((serial_token.equals("")) || (serial_token.length() != 8)) {
                            Toast.makeText(getContext(), "\u0644\u0637\u0641\u0627 \u06a9\u062f \u062f\u0631\u06cc\u0627\u0641\u062a\u06cc \u0627\u0632 \u062f\u0633\u062a\u06af\u0627\u0647 \u0631\u0627 \u062f\u0631\u0633\u062a \u0648\u0627\u0631\u062f \u0646\u0645\u0627\u0626\u06cc\u062f", Toast.LENGTH_LONG).show();
                        } else if ((activation_code.equals("")) || (activation_code.length() != 8)) {
                            Toast.makeText(getContext(), "\u0644\u0637\u0641\u0627 \u06a9\u062f \u062f\u0631\u06cc\u0627\u0641\u062a\u06cc \u0627\u0632 \u067e\u06cc\u0627\u0645\u06a9 \u0631\u0627 \u062f\u0631\u0633\u062a \u0648\u0627\u0631\u062f \u0646\u0645\u0627\u0626\u06cc\u062f", Toast.LENGTH_LONG).show();
                        } else {
                            boolean allow_sign = true;

                            // Only the first stored row is consulted below.
                            retryCounterStore = new AddCardRetryCounterDao(getContext());
                            retryCounter = new AddCardRetryCounter();
                            List<AddCardRetryCounter> retryCounterList = retryCounterStore.getAll();

                            if(retryCounterList.isEmpty()) //چنانچه رکوردی وجود نداشت، درخواست را صادر می کنیم!
                            {
                                // The Android ID is what goes into the imei argument.
                                imei = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                                // A fresh signed UUID is generated for each request. Its two
                                // elements fill the last two CardDetails arguments, with 0 passed
                                // just before them.
                                String[] signedUuid = RsaKeys.generateSignedUuid();
                                CardDetails cardDetails = new CardDetails(mobile_no, imei, serial_token, activation_code, 0, signedUuid[0], signedUuid[1]);
                                requestOtp(cardDetails, card_title);
                            }
                            else //شمارنده را بررسی می کنیم.
                            {
                                // Only the first row's counter and start time are checked.
                                int counter = retryCounterList.get(0).counter;
                                String startTime = retryCounterList.get(0).startTime;
                                Date currentSystemTime = new Date();
                                try {
                                    // This call may set counterResetDue and counterResetTime as a
                                    // side effect; they are consumed just below.
                                    allow_sign = shouldAllowRetry(counter, startTime, currentSystemTime);

                                    if (allow_sign) // request allowed
                                    {
                                        if (counterResetDue) // counting period has run out: reset the counter
                                        {
                                            String lastTime = counterResetTime;
                                            counterResetDue = false;

                                            // The reset writes counter 0 and the new start time to
                                            // the first row's id, and then the request goes ahead.
                                            // A later counted failure raises the counter to 1.
                                            retryCounter.id = retryCounterList.get(0).id;
                                            retryCounter.startTime = lastTime;
                                            retryCounter.counter = 0;
                                            retryCounterStore.update(retryCounter);
                                        }
                                    } else // too many attempts
                                    {
                                        // When the request is denied, nothing is sent and the
                                        // counter is not increased.
                                        Toast.makeText(getContext(), "\u062a\u0639\u062f\u0627\u062f \u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0647\u0627\u06cc \u0634\u0645\u0627 \u0628\u06cc\u0634 \u0627\u0632 \u062d\u062f \u0645\u062c\u0627\u0632 \u0627\u0633\u062a.", Toast.LENGTH_LONG).show();
                                        return;
                                    }

                                    imei = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                                    String[] signedUuid = RsaKeys.generateSignedUuid();
                                    CardDetails cardDetails = new CardDetails(mobile_no, imei, serial_token, activation_code, 0, signedUuid[0], signedUuid[1]);
                                    // Reached both when the counter is allowed unchanged and right
                                    // after a reset.
                                    requestOtp(cardDetails, card_title);

                                } catch (ParseException e) {
                                    // A stored start time that cannot be parsed is only printed;
                                    // no request is sent and no toast is shown.
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else { //تایمرها متفاوت هستند.
                        Toast.makeText(getContext(), "\u0644\u0637\u0641\u0627 \u0633\u0627\u0639\u062a \u0648 \u062a\u0627\u0631\u06cc\u062e \u06af\u0648\u0634\u06cc \u0631\u0627 \u0628\u0647 \u0631\u0648\u0632 \u0631\u0633\u0627\u0646\u06cc \u06a9\u0646\u06cc\u062f", Toast.LENGTH_LONG).show();
                    }
                }
            } //try
            catch(Exception e)
            {
                // Any exception thrown in the block, such as the substring failure above, ends
                // with this fixed toast.
                Toast.makeText(getContext(), "\u0639\u0645\u0644\u06cc\u0627\u062a \u0628\u0627 \u062e\u0637\u0627 \u0645\u0648\u0627\u062c\u0647 \u0634\u062f", Toast.LENGTH_LONG).show();
            }
        } //onPostExecute
    } //FetchServerTimeTask

} //AddCardFragment
