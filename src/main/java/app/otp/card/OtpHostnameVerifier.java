/*
 * Host name check that AddCardFragment.requestOtp installs process-wide. It logs the negotiated
 * cipher suite at error level and accepts only one fixed host name, compared exactly and
 * case-sensitively. The fragment argument is unused.
 */
package app.otp.card;

import android.util.Log;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class OtpHostnameVerifier implements HostnameVerifier {
        public OtpHostnameVerifier(AddCardFragment fragment) {
        }

        @Override
        public boolean verify(String hostname, SSLSession session) {
            Log.e("CipherUsed", session.getCipherSuite());
            return hostname.compareTo("otp.server.example")==0;
        }
    }
