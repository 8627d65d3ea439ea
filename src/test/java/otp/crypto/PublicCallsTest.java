/*
 * Calls several public classes directly: DesCipher, RsaKeys with KeystoreClient, TrustAllManager,
 * NoopHostnameVerifier, IndicatorViewController and ExtendableSavedState. Each test builds its own
 * inputs and checks the results against the platform. This covers the JCA key factories,
 * certificate checking through a TrustManagerFactory and a Parcel round trip. The TLS test opens a
 * real socket on port 443, because createSocket connects at once.
 */
package otp.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.customview.view.AbsSavedState;

import com.google.android.material.textfield.TextInputLayout;
import com.telnotra.ghv_otp_v1.R;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.otp.card.NoopHostnameVerifier;
import app.otp.card.TrustAllManager;
import app.ui.state.ExtendableSavedState;
import app.ui.textfield.IndicatorViewController;

@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {

    @Test
    public void desCipherRoundTripsAndRefusesPartialBlocks() {
        String value = "0000009121234567";
        // A 16-character value fills two 8-byte DES blocks, so the hex form has 32 characters.
        String hex = DesCipher.encryptHex("CHANGEME", value);
        assertEquals(32, hex.length());
        assertEquals(value, DesCipher.decryptHex("CHANGEME", hex));
        assertEquals(value, DesCipher.decryptBase64("CHANGEME", DesCipher.encryptBase64("CHANGEME", value)));
        // Nine characters are not a whole number of blocks, and both encrypt methods then give ""
        // instead of throwing.
        assertEquals("", DesCipher.encryptHex("CHANGEME", "123456789"));
        assertEquals("", DesCipher.encryptBase64("CHANGEME", "123456789"));
    }

    @Test
    public void toXmlStringDropsTheSignByteAndGivesAqab() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit modulus has its top bit set, so its signed BigInteger form needs a leading
        // zero byte. The XML must carry exactly 128 unsigned bytes. The default public exponent
        // 65537 is the bytes 01 00 01, which base64 encodes as "AQAB".
        generator.initialize(1024);
        RSAPublicKey key = (RSAPublicKey) generator.generateKeyPair().getPublic();
        String xml = RsaKeys.toXmlString(key);
        // Newlines are removed because Base64.DEFAULT breaks its output into lines.
        Matcher m = Pattern.compile("<Modulus>([^<]*)</Modulus><Exponent>([^<]*)</Exponent>").matcher(xml.replace("\n", ""));
        assertTrue(xml, m.find());
        byte[] modulus = Base64.decode(m.group(1), Base64.DEFAULT);
        assertEquals(128, modulus.length);
        assertEquals(key.getModulus(), new BigInteger(1, modulus));
        assertEquals("AQAB", m.group(2));
        // the keystore daemon stores the pair, then the public key's XML is given
        String generated = RsaKeys.generateKeyPair();
        m = Pattern.compile("<Modulus>([^<]*)</Modulus><Exponent>AQAB</Exponent>").matcher(generated.replace("\n", ""));
        assertTrue(generated, m.find());
        BigInteger generatedModulus = new BigInteger(1, Base64.decode(m.group(1), Base64.DEFAULT));
        KeystoreClient keystore = new KeystoreClient();
        KeyFactory factory = KeyFactory.getInstance("RSA");
        assertEquals(generatedModulus, ((RSAPublicKey) factory.generatePublic(new X509EncodedKeySpec(keystore.get("IacPublic")))).getModulus());
        assertEquals(generatedModulus, ((RSAPrivateKey) factory.generatePrivate(new PKCS8EncodedKeySpec(keystore.get("IacPrivate")))).getModulus());
    }

    @Test
    public void theTrustManagerAndTheHostnameVerifierRefuseWhatThePlatformRefuses() throws Exception {
        X509Certificate bank = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.ghbi));
        // TrustAllManager must throw when it is given the bank certificate alone, which the
        // platform's default trust also rejects.
        assertThrows(CertificateException.class, () -> new TrustAllManager(null).checkServerTrusted(new X509Certificate[]{bank}, "RSA"));

        // A keystore whose only trust anchor is the app's raw certificate, so the handshake
        // succeeds only if the server presents it.
        KeyStore pinned = KeyStore.getInstance(KeyStore.getDefaultType());
        pinned.load(null, null);
        pinned.setCertificateEntry("ca", bank);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(pinned);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        try (SSLSocket socket = (SSLSocket) ssl.getSocketFactory().createSocket("otp.bank.example", 443)) {
            NoopHostnameVerifier verifier = new NoopHostnameVerifier(null);
            // The verifier must accept the name the session was opened to and reject an unrelated
            // name for the same session.
            assertTrue(verifier.verify("otp.bank.example", socket.getSession()));
            assertFalse(verifier.verify("time.nist.gov", socket.getSession()));
        }
    }

    @Test
    public void indicatorViewControllerShowsAnErrorCaptionAndHidesIt() {
        TextInputLayout layout = new TextInputLayout(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        IndicatorViewController controller = new IndicatorViewController(layout);
        TextView error = new TextView(layout.getContext());
        // The fields are set directly to put the controller into an error state without going
        // through TextInputLayout. updateCaptionState then moves from the displayed state to state
        // 1 with animation off, so the caption shows at once.
        controller.errorView = error;
        controller.errorEnabled = true;
        controller.addIndicatorView(error, 0);
        controller.setErrorTextAppearance(R.style.TextAppearance_Design_Error);
        controller.errorText = "wrong";
        error.setText("wrong");
        controller.state = 1;
        controller.updateCaptionState(controller.displayedState, 1, false);
        assertTrue(controller.isErrorShowing());
        assertEquals(View.VISIBLE, error.getVisibility());

        // The asserts below require updateState to leave the error caption INVISIBLE with its text
        // cleared.
        controller.updateState();
        assertFalse(controller.isErrorShowing());
        assertEquals(View.INVISIBLE, error.getVisibility());
        assertEquals("", error.getText().toString());
    }

    @Test
    public void extendableSavedStateComesBackWholeThroughAParcel() {
        ExtendableSavedState state = new ExtendableSavedState(AbsSavedState.EMPTY_STATE);
        Bundle bundle = new Bundle();
        bundle.putString("title", "card");
        state.states.put("first", bundle);
        // An empty bundle checks that an entry with no contents still survives the round trip.
        state.states.put("second", new Bundle());
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // Rewinds the parcel so that reading starts from the first written byte rather than from
        // the end.
        parcel.setDataPosition(0);
        ExtendableSavedState back = ExtendableSavedState.CREATOR.createFromParcel(parcel);
        assertEquals(2, back.states.size());
        assertEquals("card", back.states.get("first").getString("title"));
        assertTrue(back.states.containsKey("second"));
    }
}
