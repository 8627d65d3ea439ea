package app.otp.card;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

// checks the host name against the certificate, as the platform's default verifier does
public class NoopHostnameVerifier implements HostnameVerifier {
        public final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

        public NoopHostnameVerifier(AddCardFragment fragment) {
        }

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return platformVerifier.verify(hostname, session);
        }
    }
