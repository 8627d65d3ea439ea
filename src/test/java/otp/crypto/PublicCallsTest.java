package otp.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ui.state.ExtendableSavedState;
import app.ui.textfield.IndicatorViewController;

@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {

    @Test
    public void desCipherRoundTripsAndRefusesPartialBlocks() {
        String value = "0000009121234567";
        String hex = DesCipher.encryptHex("CHANGEME", value);
        assertEquals(32, hex.length());
        assertEquals(value, DesCipher.decryptHex("CHANGEME", hex));
        assertEquals(value, DesCipher.decryptBase64("CHANGEME", DesCipher.encryptBase64("CHANGEME", value)));
        assertEquals("", DesCipher.encryptHex("CHANGEME", "123456789"));
        assertEquals("", DesCipher.encryptBase64("CHANGEME", "123456789"));
    }

    @Test
    public void toXmlStringDropsTheSignByteAndGivesAqab() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        RSAPublicKey key = (RSAPublicKey) generator.generateKeyPair().getPublic();
        String xml = RsaKeys.toXmlString(key);
        Matcher m = Pattern.compile("<Modulus>([^<]*)</Modulus><Exponent>([^<]*)</Exponent>").matcher(xml.replace("\n", ""));
        assertTrue(xml, m.find());
        byte[] modulus = Base64.decode(m.group(1), Base64.DEFAULT);
        assertEquals(128, modulus.length);
        assertEquals(key.getModulus(), new BigInteger(1, modulus));
        assertEquals("AQAB", m.group(2));
        assertTrue(RsaKeys.generateKeyPair().contains("<Exponent>AQAB"));
    }

    @Test
    public void indicatorViewControllerShowsAnErrorCaptionAndHidesIt() {
        TextInputLayout layout = new TextInputLayout(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        IndicatorViewController controller = new IndicatorViewController(layout);
        TextView error = new TextView(layout.getContext());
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
        state.states.put("second", new Bundle());
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ExtendableSavedState back = ExtendableSavedState.CREATOR.createFromParcel(parcel);
        assertEquals(2, back.states.size());
        assertEquals("card", back.states.get("first").getString("title"));
        assertTrue(back.states.containsKey("second"));
    }
}
