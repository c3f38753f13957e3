/*
 * Searches the locally stored channel list as the user types and shows the matches as one titled
 * row of channel cards in the leanback search screen. Each text change goes to loadQueryAsync,
 * which interrupts the previous background search, runs the lookup and geo filter off the UI
 * thread, and then rebuilds the shared rows adapter on the UI thread. Clicking a card either
 * returns the channel id to the hosting activity or hands the channel to MainFragment. The query
 * and the chosen title are logged to Firebase Analytics on click or on detach, depending on the
 * host. Submitting text only checks four fixed codes that switch MainFragment settings.
 */
package com.aldeto.androidtv.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.leanback.app.SearchSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SearchBar;
import androidx.leanback.widget.SearchEditText;
import androidx.leanback.widget.SpeechOrbView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldeto.androidtv.R;
import com.aldeto.androidtv.model.Tv;
import com.aldeto.androidtv.presenter.CardPresenter2;
import com.aldeto.androidtv.presenter.CardPresenterLegacy;
import com.aldeto.androidtv.presenter.CustomListRowPresenter;
import com.aldeto.androidtv.remote.RemoteManager;
import com.aldeto.androidtv.util.ThemeManager;
import com.aldeto.androidtv.util.Utils;

import java.util.List;

/*
 * In-app search over the local channel list
 */
public class SearchFragment extends SearchSupportFragment
        implements SearchSupportFragment.SearchResultProvider {
    private static final String TAG = "SearchFragment";

    private static final boolean FINISH_ON_RECOGNIZER_CANCELED = true;
    private static final boolean DEBUG = false;
    private static final int REQUEST_SPEECH = 0x00000010;


    /**
     * onPause drops any work still queued on this handler.
     */
    private final Handler mHandler = new Handler();
    /**
     * Outer adapter handed to the library through getResultsAdapter; every search leaves it
     * holding one ListRow built around mSearchTvRowAdapter.
     */
    private ArrayObjectAdapter mRowsAdapter;
    /**
     * Card adapter of that single row. The same instance is reused for every search, so it is
     * cleared before new results are added.
     */
    private ArrayObjectAdapter mSearchTvRowAdapter;
    /**
     * Last result list shown on screen, written on the UI thread by the async path or on the
     * calling thread by loadQuery.
     */
    private List<Tv> mFoundSearchResults;

    private int mSearchLoaderId = 1;

    private Thread mSearchRetrievalThread; // Background thread used to load search results.
    private String mQuery;

    private FrameLayout mResultsFrame;
    private SearchEditText mSearchTextEditor;

    /**
     * True only while the row on screen holds at least one channel; a row with no matches leaves
     * it false.
     */
    private boolean mResultsFound = false;
    /**
     * Latest text from onQueryTextChange, sent back with the activity result and used for logging.
     * It starts empty so that logSearchEnd never receives null before the first keystroke.
     */
    private String mCurrentQuery = "";



    // Saves the Firebase Analytics
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Channel chosen by the last click, read by onDetach to log its title.
     */
    private Tv mClickedTvItem = null;


    /**
     * Works only after onCreateView has found the editor; before that the field is null.
     */
    public void setSearchText(String query) {
        mSearchTextEditor.setText(query);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CustomListRowPresenter rowPresenter = new CustomListRowPresenter();
        // Row headers take the theme's header text color.
        rowPresenter.setHeaderTextColor(ThemeManager.getHeaderTextColor());
        // Built in onCreate, so getResultsAdapter has an adapter to return from then on.
        mRowsAdapter = new ArrayObjectAdapter(rowPresenter);

        // Pick the card presenter by API level, showing the country on each card
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CardPresenter2 cardPresenter2 = new CardPresenter2();
            cardPresenter2.setDisplayCountry(true);
            mSearchTvRowAdapter = new ArrayObjectAdapter(cardPresenter2);
        } else {
            CardPresenterLegacy cardPresenterLegacy = new CardPresenterLegacy();
            cardPresenterLegacy.setDisplayCountry(true);
            mSearchTvRowAdapter = new ArrayObjectAdapter(cardPresenterLegacy);
        }

        // Registering this fragment as the provider makes the library call getResultsAdapter and
        // the query callbacks below.
        setSearchResultProvider(this);
        setOnItemViewClickedListener(new ItemViewClickedListener());

        // Obtain the Firebase Analytics instance
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The superclass inflates the leanback layout. The views below are found by the library's
        // ids, so the view types below depend on that layout.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        FrameLayout frameLayout = v.findViewById(R.id.lb_search_frame);
        SearchBar searchBar = frameLayout.findViewById(R.id.lb_search_bar);

        mSearchTextEditor = searchBar.findViewById(R.id.lb_search_text_editor);
        SpeechOrbView speechOrbView =
                searchBar.findViewById(R.id.lb_search_bar_speech_orb);

        mSearchTextEditor.setHint(R.string.search_hint);

        // A zero color is skipped, which keeps the library's own bar background.
        int color = ThemeManager.getSearchBarColor();
        if (color != 0) {
            searchBar.findViewById(R.id.lb_search_bar_items).setBackgroundColor(color);
        }

        mResultsFrame = v.findViewById(R.id.lb_results_frame);

        // Hide the speech orb
        if (speechOrbView != null) {
            speechOrbView.setVisibility(View.GONE);
        }

        // Leave room at the end of the search bar
        FrameLayout.LayoutParams searchBarLP = (FrameLayout.LayoutParams) searchBar.getLayoutParams();
        // setMarginEnd takes pixels, so a 180-pixel gap is left on the end side, and that side
        // flips in right-to-left layouts.
        searchBarLP.setMarginEnd(180);
        searchBar.setLayoutParams(searchBarLP);


        Context context = getContext();
        // With no context attached the theme calls are skipped, and the view is returned unthemed.
        if (context != null) {
            // Status/Navigation bar colors
            Utils.setStatusBarColor(ThemeManager.getStatusBarColor(), ThemeManager.getStatusBarVisibility(), getActivity());
            Utils.setNavigationBarColor(ThemeManager.getNavigationBarColor(), getActivity());
            v.setSystemUiVisibility(ThemeManager.getNavigationBarVisibility());

            v.setBackgroundColor(ThemeManager.getBackgroundColor());
            if (ThemeManager.getBackgroundDrawable() != null) {
                v.setBackground(ThemeManager.getBackgroundDrawable());
            }
        }

        return v;
    }


    @Override
    public void onPause() {
        // A null token matches everything, so all queued callbacks and messages on mHandler are
        // removed before pausing.
        mHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }


    @Override
    public ObjectAdapter getResultsAdapter() {
        // The fragment keeps this same instance for its whole life. Searches change its contents
        // but never replace it.
        return mRowsAdapter;
    }


    @Override
    public boolean onQueryTextChange(String newQuery) {
        // Every keystroke starts a new background search; returning true marks the change as
        // handled.
        mCurrentQuery = newQuery;
        loadQueryAsync(newQuery);
        return true;
    }

    /**
     * Only four exact strings do anything here, each calling a MainFragment setter. Any other
     * text, or null, just returns true, since results already come from onQueryTextChange.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Hidden codes that toggle geo unlocking and local network mode
        if (query != null && query.equals("*1122")) {
            MainFragment.setGeoUnlocked(true);
        }
        else if (query != null && query.equals("*1124")) {
            MainFragment.setGeoUnlocked(false);
        }
        else if (query != null && query.equals("*1126")) {
            MainFragment.setLocalNetwork(true);
        }
        else if (query != null && query.equals("*1128")) {
            MainFragment.setLocalNetwork(false);
        }

        return true;
    }


    /*
     Checks if search has results
     */
    public boolean hasResults() {
        // Both checks are needed because a search with no matches still adds a row. For such a
        // query size() is 1 but mResultsFound is false, so this returns false.
        return mRowsAdapter.size() > 0 && mResultsFound;
    }


    /*
     This method creates a new search thread that will be used to do the search
     */
    private void loadQueryAsync(final String query) {
        // Stop searching
        if (mSearchRetrievalThread != null) {
            // interrupt only sets the old thread's flag. That thread still finishes its lookup,
            // then sees the flag and skips posting its results.
            mSearchRetrievalThread.interrupt();
        }
        // Records the latest request; each thread works from its own final copy of the query, not
        // from this field.
        mQuery = query;

        // Start new search thread
        mSearchRetrievalThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each thread keeps its own query and results, so a slower older search can't
                // change what a newer one shows.
                List<Tv> foundSearchResults = null;
                // An empty query skips the lookup and, further down, posts nothing, so clearing
                // the text leaves the previous results on screen.
                if (!query.isEmpty()) {
                    // The lookup passes the query as a one-element array, and the list it returns
                    // then goes through MainFragment.getGeoLocationValid.
                    foundSearchResults = RemoteManager.getInstance(getContext())
                                                       .getLocalData()
                                                       .getAllTv(new String[]{query},
                                                                 true);

                    // Handle geolock etc
                    foundSearchResults = MainFragment.getGeoLocationValid(foundSearchResults);
                }
                // Copied into a final local so that the UI runnable can capture it.
                final List<Tv> results = foundSearchResults;

                // The fragment may have been detached during the search, or before the results
                // reach the UI thread. With no activity, nothing is posted or shown.
                final Activity activity = getActivity();
                // Thread.interrupted() reads and clears the flag. If a newer keystroke interrupted
                // this thread during the lookup, these results are dropped. Once posted, a result
                // is applied even if a newer search has started since.
                if (activity != null && !Thread.interrupted() && !query.isEmpty()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the UI thread because the fragment can detach
                            // between posting and running.
                            if (getActivity() == null) return;
                            mFoundSearchResults = results;

                            int title;
                            if (mFoundSearchResults.size() > 0) {
                                mResultsFound = true;
                                title = R.string.search_results;
                            } else {
                                mResultsFound = false;
                                title = R.string.no_search_results;
                            }

                            // Both adapters are cleared before rows are re-added, so after this
                            // runs the screen holds exactly one row with only these results.
                            mRowsAdapter.clear();
                            mSearchTvRowAdapter.clear();

                            // getString formats the query into the chosen string. For example,
                            // "news" with matches uses search_results with "news" filled in; with
                            // no matches it uses no_search_results, followed by an empty card row.
                            String searchText = getString(title, query);
                            HeaderItem searchHeaderItem = new HeaderItem(searchText);
                            ListRow searchRow = new ListRow(searchHeaderItem,
                                                            mSearchTvRowAdapter);
                            mRowsAdapter.add(searchRow);
                            for (Tv item : mFoundSearchResults) {
                                mSearchTvRowAdapter.add(item);
                            }

                        }
                    });
                }
            }
        });

        mSearchRetrievalThread.start();

    }

    /*
    This method performs the search
     */
    private void loadQuery(String query) {
        // Synchronous variant that runs the lookup on the calling thread and fills the adapters
        // directly, without the geo filter or the detach checks of loadQueryAsync. Empty text and
        // the literal "nil" are ignored.
        if (!TextUtils.isEmpty(query) && !query.equals("nil")) {
            mQuery = query;

            int title;


            mFoundSearchResults = RemoteManager.getInstance(getContext())
                                               .getLocalData()
                                               .getAllTv(new String[]{mQuery}, true);
            if (mFoundSearchResults.size() > 0) {
                mResultsFound = true;
                title = R.string.search_results;
            } else {
                mResultsFound = false;
                title = R.string.no_search_results;
            }


            // Clear and reset the adapter
            mRowsAdapter.clear();
            mSearchTvRowAdapter.clear();

            String searchText = getString(title, mQuery);
            HeaderItem searchHeaderItem = new HeaderItem(searchText);
            ListRow searchRow = new ListRow(searchHeaderItem            ,
                                            mSearchTvRowAdapter);
            mRowsAdapter.add(searchRow);
            for (Tv item : mFoundSearchResults) {
                mSearchTvRowAdapter.add(item);
            }
        }
    }

    public void focusOnSearch() {
        // getView() is null before onCreateView and after the view is destroyed, so call this only
        // while the view exists.
        getView().findViewById(R.id.lb_search_bar).requestFocus();
    }


    @Override
    public void onDetach() {
        super.onDetach();

        // Log the search result in Firebase Analytics
        if (getActivity() != Utils.getMainActivity()) {
            // When a separate activity hosts the search, logging happens here once the screen goes
            // away; with the main activity as host the click handler logs instead. With no click
            // the title is empty, so a query of "news" logs "news" with an empty channel_title.
            String channelTitle = (mClickedTvItem != null) ? mClickedTvItem.getTitle(): "";
            logSearchEnd(mCurrentQuery, channelTitle);
        }
    }


    /**
     * Logging search query and chosen channel title.
     *
     * @param searchQuery String the search query.
     * @param channelTitle String title of the Tv.
     */
    private void logSearchEnd(String searchQuery, String channelTitle) {
        // Logging is skipped only when both strings are empty. Each event also carries the phone
        // language.
        if (!searchQuery.isEmpty() || !channelTitle.isEmpty()) {
            Bundle params = new Bundle();
            params.putString("search_query", searchQuery);
            params.putString("channel_title", channelTitle);
            params.putString("device_language", Utils.getPhoneLanguage());
            mFirebaseAnalytics.logEvent("search_content", params);
        }
    }



    /**
     * Every clicked item is cast to Tv; the rows built here hold only Tv cards.
     */
    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {

            // Integer for activity result.
            mClickedTvItem = (Tv) item;
            int channelId = mClickedTvItem.getId();

            // Here we need to check if we are on an activity or mainfragment and handle correspondingly
            if (getActivity() != Utils.getMainActivity()) {
                // Outside the main activity the channel id itself becomes the result code, so the
                // caller reads the chosen channel from resultCode and the query from the
                // "lastSearchQuery" extra. The activity then finishes, and onDetach logs the
                // search.
                Intent returnIntent = new Intent();
                // Pass the search query back with the result
                returnIntent.putExtra("lastSearchQuery", mCurrentQuery);
                getActivity().setResult(channelId, returnIntent);
                getActivity().finish();
            } else {

                // Let MainFragment handle the clicked channel
                MainFragment.getInstance()
                            .handleItemClicked(mClickedTvItem,
                                               null,
                                               null);

                // With the main activity as host, onDetach skips logging, so each click is logged
                // here.
                String channelTitle = (mClickedTvItem != null) ? mClickedTvItem.getTitle() : "";
                logSearchEnd(mCurrentQuery, channelTitle);
            }
        }
    }

}
