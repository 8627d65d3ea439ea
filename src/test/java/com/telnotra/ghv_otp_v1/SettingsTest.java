/*
 * Opens the card-removal screen the way a user reaches it. It selects the settings tab in
 * MainActivity, clicks the remove-card button in the settings fragment, checks that the intent
 * targets SettingRemoveActivity and builds that activity from the same intent. Cards come from
 * MainActivityTest.addCard. MainActivity is torn down through MainActivityTest.closeMain, because
 * openMain records controllers in that class's static list.
 */
package com.telnotra.ghv_otp_v1;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void closeMain() {
        // closeMain only works on the static list, so a fresh instance of the test class is enough
        // to call it.
        new MainActivityTest().closeMain();
    }

    private SettingRemoveActivity openFromSettings() {
        MainActivity main = MainActivityTest.openMain();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_settings);
        // Idles so the fragment transaction commits and the settings fragment has a view before
        // getView is called.
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity.settingsFragment.getView().findViewById(R.id.btn_remove_card).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingRemoveActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingRemoveActivity.class, intent).setup().get();
    }

    @Test
    public void noCardShowsTheNoCardMessage() {
        SettingRemoveActivity activity = openFromSettings();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_messageNoCard).getVisibility());
    }

    @Test
    public void twoCardsAreBothListed() {
        MainActivityTest.addCard("6037991234567890", MainActivityTest.KEY1, 60, null, 0);
        // This card has only a second key, so its first key is null and its first duration is 0.
        MainActivityTest.addCard("6219860000111122", null, 0, MainActivityTest.KEY2, 30);
        SettingRemoveActivity activity = openFromSettings();
        assertEquals(View.GONE, activity.findViewById(R.id.txt_messageNoCard).getVisibility());
        ListView list = activity.findViewById(R.id.lvItems);
        assertEquals(2, list.getAdapter().getCount());
        list.measure(0, 0);
        // The 4000-pixel height, twice that used in MainActivityTest.firstCard, lets the second
        // row be laid out, and the assert expects it to be the card added second.
        list.layout(0, 0, 1000, 4000);
        assertEquals("6219860000111122", MainActivityTest.text(list.getChildAt(1), R.id.txt_card_no));
    }
}
