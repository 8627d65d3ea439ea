/*
 * Inflates the settings layout and wires its remove-card button so that a tap opens
 * SettingRemoveActivity. The fragment keeps no state of its own.
 */
package app.otp.card;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.telnotra.ghv_otp_v1.R;
import com.telnotra.ghv_otp_v1.SettingRemoveActivity;

public class SettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        view.findViewById(R.id.btn_remove_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), SettingRemoveActivity.class));
            }
        });
        return view;
    }
}
