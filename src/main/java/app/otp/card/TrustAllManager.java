/*
 * X509TrustManager whose every check and issuer list come from the first trust manager of the
 * platform's default factory; that delegate is built once in the constructor.
 */
package app.otp.card;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

// checks the certificates against the platform's trust store
public class TrustAllManager implements X509TrustManager {
        public final X509TrustManager platformTrust;

        /**
         * The fragment argument is not used.
         */
        public TrustAllManager(AddCardFragment fragment) {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // Initialising with a null KeyStore makes the factory use the system's default
                // trust store; the first manager it returns is cast to X509TrustManager.
                tmf.init((KeyStore) null);
                platformTrust = (X509TrustManager) tmf.getTrustManagers()[0];
            } catch (Exception e) {
                // Any setup failure becomes an unchecked IllegalStateException, so the constructor
                // never completes with platformTrust unset.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            platformTrust.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            platformTrust.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return platformTrust.getAcceptedIssuers();
        }
    }
