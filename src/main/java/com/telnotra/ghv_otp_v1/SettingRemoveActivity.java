/*
 * Shows every card returned by CardDao.getAll in a ListView through CardListAdapter, and shows a
 * no-cards message when that list is empty. On destroy it cancels the adapter's timer, so the
 * list's adapter must be a CardListAdapter with a timer field.
 */
package com.telnotra.ghv_otp_v1;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import app.otp.storage.CardDao;
import app.otp.storage.model.CardItem;
import app.otp.CardListAdapter;
import app.otp.card.AddCardFragment;
import app.otp.card.SettingsFragment;

import java.util.List;

public class SettingRemoveActivity extends AppCompatActivity {

    public ListView cardListView;
    private static final Fragment addCardFragment = new AddCardFragment();
    private static final Fragment settingsFragment = new SettingsFragment();
    private final FragmentManager fragmentManager = this.getSupportFragmentManager();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_remove);

        final TextView txt_messageNoCard = findViewById(R.id.txt_messageNoCard);
        cardListView = findViewById(R.id.lvItems);

        final CardDao cardDao = new CardDao(this);
        List<CardItem> cardsList = cardDao.getAll();
        CardListAdapter cardListAdapter = new CardListAdapter(this, cardsList);
        cardListView.setAdapter(cardListAdapter);
        // The message is only ever made visible here and never hidden, so its starting visibility
        // comes from the layout.
        if(cardsList.isEmpty())
            txt_messageNoCard.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((CardListAdapter) cardListView.getAdapter()).timer.cancel();
    }
}
