/*
 * Shows every channel from RemoteManager's local data, filtered by
 * MainFragment.getGeoLocationValid, in a leanback grid whose cards show a badge and a country.
 * Tapping a card toggles its favourite state. onCreate builds the grid and card presenters and
 * fills the adapter once. The filling happens only if MainFragment has a live instance, otherwise
 * the grid stays empty. The click listener flips the Tv's favourite field, swaps the badge icon
 * and reports the change through MainFragment.setTvFavorite. A static instance holds the most
 * recently constructed fragment.
 */
package com.aldeto.androidtv.fragment;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aldeto.androidtv.R;
import com.aldeto.androidtv.model.Tv;
import com.aldeto.androidtv.presenter.CardPresenter;
import com.aldeto.androidtv.remote.RemoteManager;
import com.aldeto.androidtv.util.ThemeManager;
import com.aldeto.androidtv.util.Utils;

import java.util.List;

public class EditFavoritesFragment extends VerticalGridSupportFragment {
    /**
     * Column count handed to the grid presenter; on non-TV devices the horizontal layout manager
     * makes it moot.
     */
    private int num_vertical_columns = 6;

    /**
     * Set by the constructor and cleared only by removeInstance.
     */
    private static EditFavoritesFragment sInstance;

    private Context mContext;

    public EditFavoritesFragment() {
        sInstance = this;
    }

    public static EditFavoritesFragment getInstance() {
        return sInstance;
    }

    public static void removeInstance(){
        sInstance = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        Utils.setStatusBarColor(ThemeManager.getStatusBarColor(), ThemeManager.getStatusBarVisibility());
        Utils.setNavigationBarColor(ThemeManager.getNavigationBarColor());
        view.setSystemUiVisibility(ThemeManager.getNavigationBarVisibility());

        view.setBackgroundColor(ThemeManager.getBackgroundColor());

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before isDirectToTV runs, which happens inside createGridViewHolder and a
        // few lines below.
        mContext = getContext();
        setTitle(getActivity().getString(R.string.edit_favorites_list_title));

        // [START] grid section
        VerticalGridPresenter verticalGridPresenter = new VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_MEDIUM, false) {
            @Override
            protected VerticalGridPresenter.ViewHolder createGridViewHolder(ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_lb_vertical_grid, parent, false);
                final VerticalGridView gridView = view.findViewById(R.id.browse_grid);
                // Without the leanback feature, the grid becomes a single horizontal row.
                if (!isDirectToTV()) {
                    gridView.setLayoutManager(new GridLayoutManager(getContext(), 1, GridLayoutManager.HORIZONTAL, false));
                }
                // 15 px on every side gives 30 px between adjacent cards.
                gridView.addItemDecoration(new SpacesItemDecoration(15));
                gridView.setBackgroundColor(ThemeManager.getBackgroundColor());
                return new VerticalGridPresenter.ViewHolder(gridView);
            }

            @Override
            protected void initializeGridViewHolder(VerticalGridPresenter.ViewHolder vh) {
                super.initializeGridViewHolder(vh);
            }
        };
        verticalGridPresenter.setNumberOfColumns(num_vertical_columns);
        setGridPresenter(verticalGridPresenter);

        CardPresenter cardPresenter = new CardPresenter();
        // [END] grid section
        if (!isDirectToTV()) {
            // Non-TV devices use fixed 250 by 250 cards.
            cardPresenter.setmCardHeight(250);
            cardPresenter.setmCardWidth(250);
        }
        // Badges are enabled so the favourite star can be set on each card view when it is
        // clicked.
        cardPresenter.setEnableBadge(true);
        cardPresenter.setDisplayCountry(true);

        ArrayObjectAdapter adapter = new ArrayObjectAdapter(cardPresenter);
        setAdapter(adapter);

        // The list is built once here; favourite changes made elsewhere later are not reloaded
        // into this grid.
        if (MainFragment.getInstance() != null) {
            List<Tv> tvList = RemoteManager.getInstance(MainFragment.getInstance().getmContext()).getLocalData().getAllTv(true);
            tvList = MainFragment.getGeoLocationValid(tvList);
            for (Tv tv: tvList) {
                adapter.add(tv);
            }
        }

        setupEventListeners();
    }

    private void setupEventListeners() {
        setOnItemViewClickedListener(new ItemViewClickedListener());
    }

    /**
     * Items other than Tv are ignored.
     */
    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object o,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {
            if (o instanceof Tv) {
                Tv tv = (Tv) o;
                // show the top-right corner with Favorites icon
                ImageCardView cardView = (ImageCardView) itemViewHolder.view;

                // A missing value counts as not favourite, so the first tap on such a channel
                // makes it a favourite. Any value other than null or "No" is treated as favourite
                // and switched to "No".
                if (tv.getFavorite() == null || tv.getFavorite().equals("No")) {
                    tv.setFavorite("Yes");
                    cardView.setBadgeImage(mContext.getDrawable(R.drawable.star_icon));
                    // The badge is changed directly on the clicked card view, so no adapter
                    // refresh is needed; the stored state is updated through MainFragment.
                    MainFragment.setTvFavorite(tv, true, mContext);
                } else {
                    cardView.setBadgeImage(null);
                    tv.setFavorite("No");
                    MainFragment.setTvFavorite(tv, false, mContext);
                }
            }
        }
    }

    /**
     * Applies the same offset to all four sides of each item.
     */
    private class SpacesItemDecoration extends RecyclerView.ItemDecoration {

        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            outRect.left = space;
            outRect.right = space;
            outRect.bottom = space;
            outRect.top = space;
        }
    }

    /**
     * True when the device reports the leanback feature; needs mContext from onCreate.
     */
    private boolean isDirectToTV() {
        PackageManager pm = mContext.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }
}
