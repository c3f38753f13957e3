/*
 * Shows the channels of one row, chosen by the "presenter_row_id" argument, as a horizontal list
 * of square cards backed by CardAdapterHideListChannels, on a screen themed from ThemeManager.
 * onAttach keeps the context that onCreateView later hands to the adapter and layout manager, so
 * the view is built only after attach, which the fragment lifecycle guarantees. A static reference
 * to the latest constructed instance lets other code reach the fragment until removeInstance
 * clears it.
 */
package com.aldeto.androidtv.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aldeto.androidtv.R;
import com.aldeto.androidtv.presenter.CardAdapterHideListChannels;
import com.aldeto.androidtv.util.ThemeManager;
import com.aldeto.androidtv.util.Utils;

/**
 * Hide channels fragment.
 * List settings -> Hide channels.
 */
public class HideListChannelsFragment extends Fragment {

    private Context mContext;
    private View mView;
    private RecyclerView mRecyclerView;
    private CardAdapterHideListChannels mCardAdapterHideListChannels;
    private TextView mTitleTextView;
    private String mPresenterRowId;

    // boilerplate for singleton:
    private static HideListChannelsFragment sInstance;

    public HideListChannelsFragment() {
        // Each construction overwrites the shared reference, so getInstance returns the newest
        // instance, even one that is no longer on screen.
        sInstance = this;
    }

    public static HideListChannelsFragment getInstance() {
        return sInstance;
    }

    public static void removeInstance() {
        sInstance = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Arguments must be set before the view is built. Without the key the id is null, the list
        // gets no adapter and stays empty, while the title and theme are still applied.
        mPresenterRowId = getArguments().getString("presenter_row_id");
        mView = inflater.inflate(R.layout.edit_list_view, container, false);
        mTitleTextView = mView.findViewById(R.id.title_text);
        mTitleTextView.setText(R.string.list_settings_hide_channels);

        mRecyclerView = mView.findViewById(R.id.recyclerView);
        // Focus goes to the list so D-pad input lands on the cards first.
        mRecyclerView.requestFocus();

        if (mPresenterRowId != null) {
            mCardAdapterHideListChannels = new CardAdapterHideListChannels(mContext, mPresenterRowId);
            setCardAdapterHideListChannelsSize(mCardAdapterHideListChannels);
            LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
            mRecyclerView.setLayoutManager(horizontalLayoutManager);
            mRecyclerView.setAdapter(mCardAdapterHideListChannels);
            mRecyclerView.setSoundEffectsEnabled(false);

            // Follow the locale direction; Kurdish is forced to right-to-left
            mRecyclerView.setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
            if (Utils.getAppLanguage().equals("ku")) {
                // The locale direction is set first and then overridden, so with app language "ku"
                // the list runs right to left whatever the locale says.
                mRecyclerView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }

        }

        // Tune the look
        Utils.setStatusBarColor(ThemeManager.getStatusBarColor(), ThemeManager.getStatusBarVisibility());
        Utils.setNavigationBarColor(ThemeManager.getNavigationBarColor());
        mView.setSystemUiVisibility(ThemeManager.getNavigationBarVisibility());

        mView.setBackgroundColor(ThemeManager.getBackgroundColor());

        if (ThemeManager.getBackgroundDrawable() != null) {
            mView.setBackground(ThemeManager.getBackgroundDrawable());
        }

        return mView;
    }

    // The shape of items in the channel list.
    private void setCardAdapterHideListChannelsSize(CardAdapterHideListChannels cardAdapterHideListChannels) {
        // Both branches set width 100 and the height is then set to 100, so every card comes out
        // 100 by 100.
        if (Utils.isDirectToTV()) {
            cardAdapterHideListChannels.setCardWidth(100);
        } else {
            cardAdapterHideListChannels.setCardWidth(100);
        }
        cardAdapterHideListChannels.setCardHeight(100);
    }

}
