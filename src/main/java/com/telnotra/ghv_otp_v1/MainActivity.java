/*
 * Shows three card screens in one container (card list, add card and settings) and switches
 * between them from a bottom navigation bar. It also controls how the user leaves the app.
 * onCreate adds all three fragments and hides settings and add card, so the card list appears
 * first. The navigation listener then hides currentFragment, shows the chosen fragment and records
 * it as the new currentFragment. The user must press back twice within two seconds to get the exit
 * dialog, and the toolbar's exit icon opens the same dialog. After a pause, the activity finishes
 * itself three minutes later unless it resumes first.
 */
package com.telnotra.ghv_otp_v1;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core.common.helper.util.AppUtils;

import app.otp.card.AddCardFragment;
import app.otp.card.CardListFragment;
import app.otp.card.SettingsFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class MainActivity extends AppCompatActivity {
    public Toolbar toolbar;
    /**
     * Static and final, so there is one instance per process, and every MainActivity re-adds this
     * same object in onCreate.
     */
    public static final Fragment addCardFragment = new AddCardFragment();
    /**
     * Not final, because onCreate assigns a new CardListFragment each time.
     */
    public static Fragment cardsFragment;
    public static final Fragment settingsFragment = new SettingsFragment();
    // Fragment manager used for all fragment transactions
    public final FragmentManager fragmentManager = this.getSupportFragmentManager();
    /**
     * onCreate points this at the new card list. The navigation listener keeps it on the visible
     * fragment, which the next switch hides.
     */
    public static Fragment currentFragment = cardsFragment;
    public ImageView exitImage;
    // Exit confirmation dialog prompt
    public final DialogInterface.OnClickListener exitDialogListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            // Only the positive button closes the app. The negative button just dismisses the
            // dialog.
            if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                //finish the app
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    // finishAffinity closes this task's activities. From API 21,
                    // finishAndRemoveTask also removes the task from recents.
                    finishAffinity();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    finishAndRemoveTask();
                }
            }
        }
    };
    // Set on the first back press; a second press within two seconds asks to exit
    public boolean exitPending = false;
    // Closes the activity 3 minutes after it pauses, unless it resumes first
    public final Handler closeHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // no fragments restored from a saved state: the ones below are added anew each time
        super.onCreate(null);
        System.out.println("In main Activity!!!");
        setContentView(R.layout.activity_main);
        // Set up the app toolbar
        initToolbar();
        AppUtils.applyFont(this,"SERIF","fonts/BYekan.ttf");

        // Set the application's layout direction to RTL
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        cardsFragment = new CardListFragment();
        currentFragment = cardsFragment;
        // Switch fragments from the bottom navigation view
        BottomNavigationView bottomNavigationView =
                findViewById(R.id.navigation);
        bottomNavigationView.setOnNavigationItemSelectedListener(navigationListener);
        // Set up the initial fragments
        FragmentTransaction tran = this.fragmentManager.beginTransaction();
        // Each fragment is added and hidden in the same transaction, so it is never shown before
        // being hidden. The tags "3", "2" and "1" name the fragments in the manager.
        tran.add(R.id.fragment_container, settingsFragment, "3");
        tran.hide(settingsFragment);

        tran.commit();
        tran = this.fragmentManager.beginTransaction();
        tran.add(R.id.fragment_container, addCardFragment, "2");
        tran.hide(addCardFragment);
        tran.commit();
        tran = this.fragmentManager.beginTransaction();
        tran.add(R.id.fragment_container, cardsFragment, "1");
        // the cards fragment stays visible by default
        tran.commit();
    }

    public BottomNavigationView.OnNavigationItemSelectedListener navigationListener =
            new BottomNavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem item) {
                    Fragment selectedFragment;
                    switch (item.getItemId()) {
                        case R.id.navigation_cards:
                            selectedFragment = cardsFragment;
                            FragmentTransaction tran = fragmentManager.beginTransaction();
                            tran.hide(currentFragment);
                            // Detaching and then attaching in one transaction recreates the card
                            // list's view each time the Cards tab is chosen.
                            tran.detach(cardsFragment);
                            tran.attach(cardsFragment);
                            tran.show(cardsFragment);

                            tran.commit();
                            break;
                        case R.id.navigation_add_card:
                            selectedFragment = addCardFragment;
                            tran = fragmentManager.beginTransaction();
                            tran.hide(currentFragment);
                            tran.show(selectedFragment);

                            tran.commit();
                            break;
                        case R.id.navigation_settings:
                            selectedFragment = settingsFragment;
                            tran = fragmentManager.beginTransaction();
                            tran.hide(currentFragment);
                            tran.show(selectedFragment);
                            tran.commit();
                            break;
                        default:
                            // Returning false for an unknown item keeps the bar from selecting it
                            // and leaves currentFragment unchanged.
                            return false;
                    }
                    currentFragment = selectedFragment;
                    return true;
                }
            };

    @Override
    public void onBackPressed() {
        if (this.exitPending) {
            showExitDialog();
        } else {
            // Example: a press at 0 ms sets the flag and schedules a reset at 2000 ms. A second
            // press at 1500 ms opens the exit dialog, but a press at 2500 ms counts as a first
            // press again.
            this.exitPending = true;

            // Wait for the user to tap the back button again
            Toast.makeText(this, "برای خروج از برنامه دوبار روی دکمه ی بازگشت کلیک کنید", Toast.LENGTH_SHORT).show();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.exitPending = false;
                }
            }, 2000);
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // A null token removes every pending callback, which cancels the close scheduled in
        // onPause.
        closeHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // 180000 ms is three minutes. Each pause schedules a new close, and onResume clears all
        // pending ones.
        closeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.finish();
            }
        }, 180000);
    }
    /**
     * Show an exit prompt
     */
    public void showExitDialog() {
        try {
            // Unlike LoginActivity's dialog, this one uses android.app.AlertDialog. Any exception
            // while building it is caught and ignored.
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
            TextView myMsg = new TextView(this);
            myMsg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            myMsg.setPadding(20, 20, 20, 20);

            String msg = "آیا مایل به خروج از برنامه می باشید؟";
            myMsg.setText(msg);
            builder.setView(myMsg);
            builder.setPositiveButton("بله", exitDialogListener)
                    .setNegativeButton("خیر", exitDialogListener).show();
        } catch (Exception e) {

        }
    }

    /**
     * Set up the toolbar and its exit button
     */
    public void initToolbar() {
        this.toolbar = this.findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);
        // getSupportActionBar is not null here because setSupportActionBar has just run with the
        // toolbar.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        this.exitImage = this.toolbar.findViewById(R.id.img_exit);
        this.exitImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExitDialog();
            }
        });
    }
}
