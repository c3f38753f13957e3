/*
 * Shows the items of one row as a horizontal list that the user can reorder, either by touch drag
 * through an ItemTouchHelper or by D-pad keys that the host forwards to onDownDPadRightKey and
 * onDownDPadLeftKey. onCreateView reads the row id from the arguments, builds a
 * CardAdapterEditList for it and attaches it to the RecyclerView. The key handlers act only once
 * that adapter exists and is in drag mode. A static field keeps the most recently constructed
 * fragment so other code can reach it through getInstance.
 */
package com.aldeto.androidtv.fragment;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aldeto.androidtv.R;
import com.aldeto.androidtv.presenter.CardAdapterEditList;
import com.aldeto.androidtv.util.SimpleItemTouchHelperCallback;
import com.aldeto.androidtv.util.Utils;

/*
 * Fragment Class to sort the items of a row
 */

public class EditListFragment extends Fragment {

    /**
     * Every constructor call sets this and only removeInstance clears it, so it holds the latest
     * fragment created, not necessarily the one on screen.
     */
    private static EditListFragment sInstance;

    private TextView mTitleTextView;

    private RecyclerView mRecyclerView;

    private View mView;

    private String mPresenterRowId;

    private Context mContext;

    private CardAdapterEditList mCardAdapterEditList;

    public EditListFragment() {
        // Required empty public constructor
        sInstance = this;
    }

    public static EditListFragment getInstance() {
        return sInstance;
    }

    public static void removeInstance() {
        sInstance = null;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The context is kept for building the adapter and is never cleared in this class; the key
        // handlers test it for null as a sign the fragment has been attached.
        this.mContext = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Arguments must be supplied before the view is created, or getArguments() returns null
        // and this line throws; a bundle without the key leaves the list empty, with no adapter
        // and no dragging.
        mPresenterRowId = this.getArguments().getString("presenter_row_id");

        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.edit_list_view, container, false);
        mTitleTextView = mView.findViewById(R.id.title_text);
        mTitleTextView.setText(R.string.list_settings_sort_channels);

        mRecyclerView = mView.findViewById(R.id.recyclerView);
        // Focus goes to the list at once so the first D-pad press lands on a card.
        mRecyclerView.requestFocus();

        if (mPresenterRowId != null) {
            mCardAdapterEditList = new CardAdapterEditList(mContext, mPresenterRowId);
            setCardAdapterEditListSize(mCardAdapterEditList);
            mRecyclerView.setLayoutManager(
                    new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
            mRecyclerView.setAdapter(mCardAdapterEditList);
            mRecyclerView.setSoundEffectsEnabled(false);
            mRecyclerView.setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
            // The locale direction is set first, then replaced by right-to-left when the app
            // language is "ku".
            if (Utils.getAppLanguage().equals("ku")) {
                mRecyclerView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }

            // Touch drags reach the adapter's onItemMove; the flags allow left and right only,
            // matching the horizontal layout.
            ItemTouchHelper.Callback callback =
                    new SimpleItemTouchHelperCallback(
                            ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT, 0, mCardAdapterEditList);
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
            itemTouchHelper.attachToRecyclerView(mRecyclerView);
        }

        return mView;
    }

    /**
     * Both branches choose 100 dp, and the adapter sizes each image from the height, so this must
     * run before setAdapter triggers the first bind.
     */
    private void setCardAdapterEditListSize(CardAdapterEditList cardAdapterEditList) {
        int cardWidth = 100;
        int cardHeight = 100;
        if (isDirectToTV()) {
            cardWidth = 100;
            cardHeight = 100;
        }
        cardAdapterEditList.setmCardWidth(cardWidth);
        cardAdapterEditList.setmCardHeight(cardHeight);
    }

    /**
     * In left-to-right layout the right key moves the item toward the end of the list; otherwise
     * higher indices sit on the left, so it moves toward index 0. Returns false outside drag mode
     * so the caller can handle the key in its usual way.
     */
    public boolean onDownDPadRightKey() {
        if (mContext != null
                && mCardAdapterEditList != null
                && mCardAdapterEditList.isDragMode()) {
            if (mRecyclerView.getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
                mCardAdapterEditList.moveSelectedItemRight();
            } else {
                mCardAdapterEditList.moveSelectedItemLeft();
            }
            return true;
        }
        return false;
    }

    /**
     * Mirror of the right-key handler: in left-to-right layout the item moves toward index 0,
     * otherwise toward the end.
     */
    public boolean onDownDPadLeftKey() {
        if (mContext != null
                && mCardAdapterEditList != null
                && mCardAdapterEditList.isDragMode()) {
            if (mRecyclerView.getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
                mCardAdapterEditList.moveSelectedItemLeft();
            } else {
                mCardAdapterEditList.moveSelectedItemRight();
            }
            return true;
        }
        return false;
    }

    /**
     * The Leanback feature is reported by TV devices.
     */
    private boolean isDirectToTV() {
        return mContext.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

}
