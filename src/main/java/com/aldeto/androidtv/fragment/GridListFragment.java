/*
 * Shows the cards of one presenter row in a RecyclerView grid under a title, with the row id and
 * title taken from the fragment arguments. onCreateView builds a CardAdapterGridView and a
 * GridLayoutManager, computes the column count from the display width in setGridLayoutSpanCount,
 * and restores the last selected index from saved state. onConfigurationChanged recomputes the
 * column count, and onSaveInstanceState stores the selected index as a string. A static instance
 * holds the most recently constructed fragment.
 */
package com.aldeto.androidtv.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aldeto.androidtv.R;
import com.aldeto.androidtv.presenter.CardAdapterGridView;
import com.aldeto.androidtv.util.ThemeManager;
import com.aldeto.androidtv.util.Utils;

public class GridListFragment extends Fragment {
    private View mView;
    private Context mContext;
    private CardAdapterGridView mCardAdapter;
    private RecyclerView mRecyclerView;
    private TextView mTitleTextView;
    private String mPresenterRowId;

    private static GridListFragment sInstance;
    GridLayoutManager mGridLayoutManager;

    public GridListFragment() {
        sInstance = this;
    }

    public static GridListFragment getInstance() {
        return sInstance;
    }

    public static void removeInstance() {
        sInstance = null;
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        mContext = ctx;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must be present. Without a row id no adapter is built, and the grid stays
        // empty while the title is still shown.
        mPresenterRowId = getArguments().getString("presenter_row_id");
        mView = inflater.inflate(R.layout.grid_list_view, container, false);
        String title = getArguments().getString("presenter_row_title");

        mTitleTextView = mView.findViewById(R.id.title_text);
        mTitleTextView.setText(title);

        mRecyclerView = mView.findViewById(R.id.recyclerView);
        mRecyclerView.requestFocus();

        if (mPresenterRowId != null) {
            mCardAdapter = new CardAdapterGridView(mContext, mPresenterRowId);
            // Starts on the first card; a saved index read below replaces this.
            mCardAdapter.setSelectedItemIndex(0);
            // The initial span of 3 is overwritten right away by setGridLayoutSpanCount.
            mGridLayoutManager = new GridLayoutManager(mContext, 3, GridLayoutManager.VERTICAL, false);
            setGridLayoutSpanCount();
            mRecyclerView.setLayoutManager(mGridLayoutManager);
            mRecyclerView.setAdapter(mCardAdapter);
            mRecyclerView.setSoundEffectsEnabled(false);

            // Follows the locale's direction, except that app language "ku" forces right-to-left.
            mRecyclerView.setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);

            if (Utils.getAppLanguage().equals("ku")) {
                mRecyclerView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }

            if (savedInstanceState != null) {
                String lastSelectedItemIndex = savedInstanceState.getString("last_selected_index");
                if (lastSelectedItemIndex != null) {
                    // Parses the string written by onSaveInstanceState back into an index.
                    int itemIndex = Integer.parseInt(lastSelectedItemIndex);
                    mCardAdapter.setSelectedItemIndex(itemIndex);
                }
            }
        }

        Utils.setStatusBarColor(ThemeManager.getStatusBarColor(), ThemeManager.getStatusBarVisibility());
        Utils.setNavigationBarColor(ThemeManager.getNavigationBarColor());
        mView.setSystemUiVisibility(ThemeManager.getNavigationBarVisibility());

        mView.setBackgroundColor(ThemeManager.getBackgroundColor());
        // A theme drawable, when present, replaces the plain background colour set just above.
        if (ThemeManager.getBackgroundDrawable() != null) {
            mView.setBackground(ThemeManager.getBackgroundDrawable());
        }

        return mView;
    }

    public void setGridLayoutSpanCount() {
        // Works out how many cards fit across most of the screen: 80% of the display width on TV,
        // 90% elsewhere, divided by the scaled card width in pixels. For example, a 1920 px TV
        // display gives 1536 px; a 200 dp card at scale 1.0 and density 2.0 is 400 px, so 1536 /
        // 400 = 3.84, which truncates to 3 columns.
        double scaleFactor = MainFragment.getScaleFactor();
        int cardPadding = 0;
        int cardWidth = mCardAdapter.getCardWidth();
        float cardWidthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  (int)(cardWidth * scaleFactor), mContext.getResources().getDisplayMetrics());
        int columnCount = (int)((Utils.getDisplayWidth() * (Utils.isDirectToTV() ? 0.8 : 0.9)) / (cardWidthPx + cardPadding) );;
        if (mGridLayoutManager != null) {
            mGridLayoutManager.setSpanCount(columnCount);
        }
    }

    /**
     * Forwards to the adapter, so this may only be called when a row id was given and the adapter
     * exists.
     */
    public void notifyBaseModelListUpdate() {
        mCardAdapter.notifyBaseModelListUpdate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes columns after rotation or resize, since display width changes. Without a row
        // there is no adapter and no grid to lay out.
        if (mCardAdapter != null) {
            setGridLayoutSpanCount();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The index is saved only when an adapter exists, so the restore step in onCreateView
        // finds nothing otherwise.
        int index = 0;
        if (mCardAdapter != null) {
            index = mCardAdapter.getSelectedItemIndex();
            outState.putString("last_selected_index", String.valueOf(index));
        }
    }

    /**
     * A null row id leaves the current list in place. Otherwise the adapter and layout manager are
     * rebuilt for the new row with the selection reset to 0. The title text and layout direction
     * are left as they were.
     */
    private void switchList(String presenterRowId) {
        if (presenterRowId == null) {
            return;
        }

        mPresenterRowId = presenterRowId;

        mCardAdapter = new CardAdapterGridView(mContext, mPresenterRowId);
        mCardAdapter.setSelectedItemIndex(0);
        mGridLayoutManager = new GridLayoutManager(mContext, 3, GridLayoutManager.VERTICAL, false);
        setGridLayoutSpanCount();
        mRecyclerView.setLayoutManager(mGridLayoutManager);
        mRecyclerView.setAdapter(mCardAdapter);
        mRecyclerView.setSoundEffectsEnabled(false);
    }
}
