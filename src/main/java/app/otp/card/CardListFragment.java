/*
 * Lists every stored card in a ListView through CardListAdapter, reloading from CardDao each time
 * the view is created. A message view is shown when there are no cards, and onDestroyView stops
 * the adapter's timer.
 */
package app.otp.card;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telnotra.ghv_otp_v1.R;

import java.util.List;

import app.otp.CardListAdapter;
import app.otp.storage.CardDao;
import app.otp.storage.model.CardItem;

public class CardListFragment extends Fragment {
    public ListView cardList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_cards, container, false);
        TextView txtMessage = view.findViewById(R.id.txt_message);
        cardList = view.findViewById(R.id.lvItems);

        CardDao store = new CardDao(getContext());
        List<CardItem> items = store.getAll();

        CardListAdapter adapter = new CardListAdapter(getContext(), items);
        cardList.setAdapter(adapter);

        // The message is only ever made visible here; when cards exist it keeps whatever
        // visibility the layout gives it.
        if (items.isEmpty()) {
            txtMessage.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // The cast below relies on the CardListAdapter set in onCreateView still being the list's
        // adapter. Cancelling stops the timer that belongs to the view being destroyed.
        super.onDestroyView();
        // the next view gets a new adapter with its own refresh timer
        ((CardListAdapter) cardList.getAdapter()).timer.cancel();
    }

}
