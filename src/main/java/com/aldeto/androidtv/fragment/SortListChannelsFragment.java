package com.aldeto.androidtv.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aldeto.androidtv.R;
import com.aldeto.androidtv.presenter.CardAdapterSortListChannels;
import com.aldeto.androidtv.util.SimpleItemTouchHelperCallback;
import com.aldeto.androidtv.util.ThemeManager;
import com.aldeto.androidtv.util.Utils;

/**
 * Sort channels fragment.
 * List settings -> Sort channels.
 */
public class SortListChannelsFragment extends Fragment {

    private Context mContext;
    private View mView;
    private RecyclerView mRecyclerView;
    private CardAdapterSortListChannels mCardAdapterSortListChannels;
    private TextView mTitleTextView;
    private String mPresenterRowId;

    // boilerplate for singleton:
    private static SortListChannelsFragment sInstance;

    /**
     * The constructor publishes this object as the static instance. getInstance returns the newest
     * fragment until removeInstance sets it to null.
     */
    public SortListChannelsFragment() {
        sInstance = this;
    }

    public static SortListChannelsFragment getInstance() {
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

        // Arguments have to be set before display. Without "presenter_row_id" there is no adapter,
        // so the D-pad handlers below return false.
        mPresenterRowId = getArguments().getString("presenter_row_id");
        mView = inflater.inflate(R.layout.edit_list_view, container, false);
        mTitleTextView = mView.findViewById(R.id.title_text);
        mTitleTextView.setText(R.string.list_settings_sort_channels);

        mRecyclerView = mView.findViewById(R.id.recyclerView);
        mRecyclerView.requestFocus();

        if (mPresenterRowId != null) {
            mCardAdapterSortListChannels = new CardAdapterSortListChannels(mContext, mPresenterRowId);
            setCardAdapterSortListChannelsSize(mCardAdapterSortListChannels);
            LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
            mRecyclerView.setLayoutManager(horizontalLayoutManager);
            mRecyclerView.setAdapter(mCardAdapterSortListChannels);
            mRecyclerView.setSoundEffectsEnabled(false);

            // Follow the locale direction; Kurdish is forced to right-to-left
            mRecyclerView.setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
            if (Utils.getAppLanguage().equals("ku")) {
                mRecyclerView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }

            // Only left and right drags reorder cards, matching the horizontal list; a swipe
            // direction of 0 turns swiping off.
            ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT,
                    0, mCardAdapterSortListChannels);
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
            itemTouchHelper.attachToRecyclerView(mRecyclerView);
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
    private void setCardAdapterSortListChannelsSize(CardAdapterSortListChannels cardAdapterSortListChannels) {
        // Both branches give the same width, so a card is 100 x 100 either way.
        if (isDirectToTV()) {
            cardAdapterSortListChannels.setCardWidth(100);
        } else {
            cardAdapterSortListChannels.setCardWidth(100);
        }
        cardAdapterSortListChannels.setCardHeight(100);
    }

    /**
     * Move selected item to the right.
     * @return boolean True if the key was handled.
     */
    public boolean onDownDPadRightKey() {

        // Check if fragment is attached to activity
        if (mContext == null || mCardAdapterSortListChannels == null || !mCardAdapterSortListChannels.isDragMode()) {
            // Fragment isn't attached
            // or nothing to handle since drag mode isn't enabled.
            return false;
        }

        // Move to the right if layout is LTR, otherwise move left.
        if (mRecyclerView.getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
            // getLayoutDirection returns the resolved direction, so the LOCALE setting reads as
            // LTR or RTL here. In RTL, including the forced Kurdish layout, moving right on screen
            // is the adapter's move left.
            mCardAdapterSortListChannels.moveSelectedItemRight();
        } else {
            mCardAdapterSortListChannels.moveSelectedItemLeft();
        }

        return true;
    }

    /**
     * Move selected item to the left.
     * @return boolean True if the key was handled.
     */
    public boolean onDownDPadLeftKey() {

        // Check if fragment is attached to activity
        if (mContext == null || mCardAdapterSortListChannels == null || !mCardAdapterSortListChannels.isDragMode()) {
            // Fragment isn't attached
            // or nothing to handle since drag mode isn't enabled.
            return false;
        }

        // Move to the left if layout is LTR, otherwise move right.
        if (mRecyclerView.getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
            // Mirrors onDownDPadRightKey: in RTL, moving left on screen is the adapter's move
            // right.
            mCardAdapterSortListChannels.moveSelectedItemLeft();
        } else {
            mCardAdapterSortListChannels.moveSelectedItemRight();
        }

        return true;
    }

    /**
     * True on devices with the leanback feature. Needs mContext, so call it only after onAttach.
     */
    private boolean isDirectToTV() {
        return mContext.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK);
    }
}
