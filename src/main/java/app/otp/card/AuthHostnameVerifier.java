/*
 * Host name verifier that logs the negotiated cipher suite and accepts only one fixed host name,
 * compared exactly and case-sensitively. The AuthenticationActivity argument is ignored.
 */
package app.otp.card;

import android.util.Log;

import com.telnotra.ghv_otp_v1.AuthenticationActivity;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class AuthHostnameVerifier implements HostnameVerifier {
        public AuthHostnameVerifier(AuthenticationActivity activity) {
        }

        @Override
        public boolean verify(String hostname, SSLSession session) {
            Log.e("CipherUsed", session.getCipherSuite());
            return hostname.compareTo("otp.server.example")==0;
        }
    }
