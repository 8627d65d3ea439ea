package app.otp.card;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class NoopHostnameVerifier implements HostnameVerifier {
        public NoopHostnameVerifier(AddCardFragment fragment) {
        }

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    }
