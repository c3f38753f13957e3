/*
 * Builds the leanback browse screen from RemoteManager's LocalData and sends clicks on its cards
 * to the player, grid, sort, hide, favourites, add-channel and search screens. onCreate subscribes
 * to RemoteManager and starts the fetch. Each notify callback, geo change, favourite change, hide
 * and move then calls refreshRows. refreshRows takes the row order from getRowIds and each row's
 * cards from getRowItems, which puts the stored order (getRowOrder), the geo filter and the hidden
 * ids on top of getRowSource. Settings, geo locations and flags live in static fields so other
 * classes and background threads can read them. Hidden ids and row orders are kept in internal
 * storage as comma-joined id lists keyed by row id. The static setters for geo unlock, favourites
 * and hidden items refresh the rows only while the static instance is set.
 */
package com.aldeto.androidtv.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import com.aldeto.androidtv.App;
import com.aldeto.androidtv.R;
import com.aldeto.androidtv.interfaces.IMainFragment;
import com.aldeto.androidtv.model.BaseModel;
import com.aldeto.androidtv.model.IconHeaderItem;
import com.aldeto.androidtv.model.LocalData;
import com.aldeto.androidtv.model.Setting;
import com.aldeto.androidtv.model.Tv;
import com.aldeto.androidtv.presenter.CardPresenter2;
import com.aldeto.androidtv.presenter.CardPresenterLegacy;
import com.aldeto.androidtv.presenter.CustomListRowPresenter;
import com.aldeto.androidtv.presenter.IconHeaderItemPresenter;
import com.aldeto.androidtv.remote.RemoteManager;
import com.aldeto.androidtv.util.GeoLocationManager;
import com.aldeto.androidtv.util.ThemeManager;
import com.aldeto.androidtv.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Main screen: the channel rows, the settings row and the search affordance. It loads the data
 * through RemoteManager and opens every other screen.
 * Row ids: 0 favourites, 1-7 the language rows, 8 user channels, 9 recordings, 10 IP TV,
 * 11 settings, 100 + n the n-th M3U row. Hidden items and row order are stored per row id.
 */
public class MainFragment extends BrowseSupportFragment implements IMainFragment {

    /**
     * Row ids serve as header item ids, as indexes into R.array.row_titles for ids 0 to 10, and as
     * suffixes of the stored hidden-item and order keys, so renumbering them detaches stored data
     * and shifts titles.
     */
    private static final int ROW_FAVORITES = 0;
    private static final int ROW_PERSIAN = 1;
    private static final int ROW_IRIB_SEPEHR = 2;
    private static final int ROW_KURDISH = 3;
    private static final int ROW_TURKISH = 4;
    private static final int ROW_ARABIC = 5;
    private static final int ROW_AFGHAN = 6;
    private static final int ROW_ENGLISH = 7;
    private static final int ROW_USER_DEFINED = 8;
    private static final int ROW_RECORDINGS = 9;
    private static final int ROW_IPTV = 10;
    private static final int ROW_SETTINGS = 11;
    /**
     * M3U rows take ids from 100 upward, one per distinct description, so the id minus 100 indexes
     * getM3uRows; e.g. the third distinct description is row 102.
     */
    private static final int ROW_M3U = 100;

    /**
     * A row shows this many items, then the "Show All" card.
     */
    private static final int ROW_MAX_ITEMS = 10;

    /**
     * Keys in internal storage; the two prefixed keys get the row id appended, e.g. hidden_items_3
     * for the Kurdish row and row_order_102 for the third M3U row.
     */
    private static final String THEME_KEY = "theme";
    private static final String NIGHT_MODE_KEY = "night_mode";
    private static final String APP_LANGUAGE_KEY = "app_language";
    private static final String SCALE_FACTOR_KEY = "scale_factor";
    private static final String HIDDEN_ITEMS_KEY = "hidden_items_";
    private static final String ROW_ORDER_KEY = "row_order_";
    /**
     * Card sizes are kept as strings so the stored value and the dialog's checked entry can be
     * matched by string equality; loadSettings parses the chosen one into sScaleFactor.
     */
    private static final String[] SCALE_FACTORS = {"0.8", "1.0", "1.2", "1.5"};

    // boilerplate for singleton:
    private static MainFragment sInstance;

    private static String sTheme;
    private static boolean sNightMode = false;
    /**
     * Null until the user picks a language; the phone language applies until then.
     */
    private static String sAppLanguage;
    /**
     * Stays 1.0 until a stored card size is loaded.
     */
    private static double sScaleFactor = 1.0;
    /**
     * Written by onAttach from the saved list and by notifyOnGeoLocations from the lookup thread,
     * and read on the UI thread, hence volatile; an empty array matches no country code, so only
     * items without codes pass the geo filter unless geo is unlocked.
     */
    private static volatile String[] sGeoLocations = new String[0];
    private static volatile boolean sGeoUnlocked = false;
    /**
     * Only stored and returned here; no method of this class acts on it.
     */
    private static volatile boolean sLocalNetwork = false;
    /**
     * Set from outside and consumed by onResume, which clears it before fetching so a second
     * resume does not fetch again.
     */
    private static volatile boolean sDataFetchRequested = false;

    /**
     * mContext is the attached context set in onAttach; mRowsAdapter holds one ListRow per shown
     * row and is replaced by setupRowsAdapter; mCardPresenter renders the cards of every row.
     */
    private Context mContext;
    private ArrayObjectAdapter mRowsAdapter;
    private Presenter mCardPresenter;

    /**
     * The constructor publishes this object as the static instance until removeInstance clears
     * it.
     */
    public MainFragment() {
        sInstance = this;
    }

    public static MainFragment getInstance() {
        return sInstance;
    }

    /**
     * After this, setGeoUnlocked, setTvFavorite, setItemHidden and notifyOnGeoLocations still
     * store their values but no longer rebuild any rows.
     */
    public static void removeInstance() {
        sInstance = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // Settings and the last known locations are read before any row or colour is made.
        loadSettings(context);
        // Puts a stored language into the resources before onCreateView inflates anything.
        setupLanguageOnResume();
        // Rows start from the last saved locations, so geo-limited channels can show before the
        // lookup started in onCreate reports.
        sGeoLocations = GeoLocationManager.getSavedGeoLocations(context);
    }

    public Context getmContext() {
        return mContext;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHeadersState(HEADERS_ENABLED);
        setHeadersTransitionOnBackEnabled(true);

        // One presenter serves every header, so each row header is drawn with its icon.
        final IconHeaderItemPresenter headerPresenter = new IconHeaderItemPresenter();
        setHeaderPresenterSelector(new PresenterSelector() {
            @Override
            public Presenter getPresenter(Object item) {
                return headerPresenter;
            }
        });

        // API 26 and newer use CardPresenter2, older releases CardPresenterLegacy; the choice is
        // fixed for the fragment's life because every row adapter reuses mCardPresenter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mCardPresenter = new CardPresenter2();
        } else {
            mCardPresenter = new CardPresenterLegacy();
        }
        // The rows adapter must exist before fetchData below, since the subscription callbacks
        // call refreshRows, which clears and fills mRowsAdapter.
        setupRowsAdapter();

        setOnItemViewClickedListener(new ItemViewClickedListener());
        setOnSearchClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSearchActivity(null);
            }
        });
        // Paired with the removal in onDestroy.
        getParentFragmentManager().addOnBackStackChangedListener(mBackStackChangedListener);

        // fetchData notifies this fragment, which fills the rows.
        RemoteManager remoteManager = RemoteManager.getInstance(mContext);
        remoteManager.subscribe(this);
        remoteManager.fetchData();
        // The geo lookup reports back through notifyOnGeoLocations, which rebuilds the rows on the
        // UI thread.
        GeoLocationManager.asyncRetrieveGeoLocation();
        remoteManager.startAsyncStreamingUrlRetrieval();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Theme colours for the window and background need the view, which exists only after the
        // super call.
        applyTheme(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the stored language each time the screen returns, before any dialog or toast
        // reads the resources.
        setupLanguageOnResume();
        // A newer data download only sets the flag; the data is loaded here.
        if (sDataFetchRequested) {
            sDataFetchRequested = false;
            RemoteManager.getInstance(mContext).fetchData();
        }
    }

    @Override
    public void onDestroy() {
        // Removes the listener added in onCreate so the fragment manager stops calling a destroyed
        // fragment.
        getParentFragmentManager().removeOnBackStackChangedListener(mBackStackChangedListener);
        super.onDestroy();
    }

    /**
     * The screens opened from here keep a static instance; it is cleared once their fragment is
     * gone, so App no longer hands keys and back presses to a closed screen.
     */
    private final FragmentManager.OnBackStackChangedListener mBackStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            // Every tag is checked on every back-stack change, push or pop; a screen still held by
            // the manager keeps its instance.
            FragmentManager fragmentManager = getParentFragmentManager();
            if (fragmentManager.findFragmentByTag(App.PLAYER_FRAGMENT_TAG) == null) PlayerFragment.removeInstance();
            if (fragmentManager.findFragmentByTag(App.GRID_FRAGMENT_TAG) == null) GridListFragment.removeInstance();
            if (fragmentManager.findFragmentByTag(App.SORT_LIST_CHANNELS_FRAGMENT_TAG) == null) SortListChannelsFragment.removeInstance();
            if (fragmentManager.findFragmentByTag(App.HIDE_LIST_CHANNELS_FRAGMENT_TAG) == null) HideListChannelsFragment.removeInstance();
            if (fragmentManager.findFragmentByTag(App.EDIT_FAVORITES_FRAGMENT_TAG) == null) EditFavoritesFragment.removeInstance();
            if (fragmentManager.findFragmentByTag(App.ADD_CHANNELS_FRAGMENT_TAG) == null) AddChannelsFragment.removeInstance();
        }
    };

    @Override
    public void notifyOnLocalDataAvailable(LocalData localData) {
        // Each callback ignores the data it is passed and rebuilds from RemoteManager's current
        // LocalData.
        refreshRows();
    }

    @Override
    public void notifyOnIpTvLocalDataAvailable(LocalData localData) {
        refreshRows();
    }

    public void notifyOnUserRecordingsUpdate(LocalData localData) {
        refreshRows();
    }

    /**
     * Called on the geo lookup's thread; the rows are rebuilt on the UI thread.
     */
    public static void notifyOnGeoLocations(String[] locations) {
        sGeoLocations = locations;
        // Copied to a local so the Runnable refreshes the same fragment even if the static
        // instance changes before it runs.
        final MainFragment fragment = sInstance;
        if (fragment != null && fragment.getActivity() != null) {
            fragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.refreshRows();
                }
            });
        }
    }

    /**
     * Current country first, then the ones seen before.
     */
    public static String[] getGeoLocations() {
        return sGeoLocations;
    }

    public static boolean getGeoUnlocked() {
        return sGeoUnlocked;
    }

    public static void setGeoUnlocked(boolean geoUnlocked) {
        sGeoUnlocked = geoUnlocked;
        // Unlocking or relocking changes which items pass getGeoLocationValid, so the rows are
        // rebuilt.
        if (sInstance != null) sInstance.refreshRows();
    }

    public static boolean isLocalNetworkEnabled() {
        return sLocalNetwork;
    }

    public static void setLocalNetwork(boolean localNetwork) {
        sLocalNetwork = localNetwork;
    }

    public static void setDataFetchRequested(boolean dataFetchRequested) {
        sDataFetchRequested = dataFetchRequested;
    }

    /**
     * Keeps the items available in the current geo. Reads only static state, so any thread may
     * call it.
     */
    public static <T extends BaseModel> List<T> getGeoLocationValid(List<T> items) {
        // Keeps the input order; an empty list gives an empty list.
        List<T> result = new ArrayList<>();
        for (T item : items) {
            if (item.isAvailableInCurrentGeo(sGeoLocations, sGeoUnlocked)) {
                result.add(item);
            }
        }
        return result;
    }

    public static String getTheme() {
        return sTheme;
    }

    public static boolean isNightModeEnabled() {
        return sNightMode;
    }

    public static double getScaleFactor() {
        return sScaleFactor;
    }

    /**
     * Missing values: theme falls back to the first theme option, night mode to false because
     * Boolean.parseBoolean(null) is false, language to null and scale to 1.0.
     */
    private static void loadSettings(Context context) {
        String theme = Utils.loadFromInternalStorage(context, THEME_KEY);
        sTheme = theme != null ? theme : ThemeManager.THEME_OPTIONS[0];
        sNightMode = Boolean.parseBoolean(Utils.loadFromInternalStorage(context, NIGHT_MODE_KEY));
        sAppLanguage = Utils.loadFromInternalStorage(context, APP_LANGUAGE_KEY);
        String scaleFactor = Utils.loadFromInternalStorage(context, SCALE_FACTOR_KEY);
        sScaleFactor = scaleFactor != null ? Double.parseDouble(scaleFactor) : 1.0;
    }

    /**
     * Stores the favourites in RemoteManager's order, the new one last, and updates the rows.
     */
    public static void setTvFavorite(Tv tv, boolean favorite, Context context) {
        // Called only for its side effect, so RemoteManager exists before its static favourites
        // are read.
        RemoteManager.getInstance(context);
        ArrayList<String> favorites = new ArrayList<>();
        for (Tv favoriteTv : RemoteManager.getFavorites()) {
            favorites.add(String.valueOf(favoriteTv.getId()));
        }
        String id = String.valueOf(tv.getId());
        // Removing first keeps each id once; e.g. favourites 5,9,12 with 9 turned on give 5,12,9,
        // and with 9 turned off give 5,12.
        favorites.remove(id);
        if (favorite) favorites.add(id);
        RemoteManager.setFavorites(favorites);
        // The model's flag is written as the string Yes or No.
        tv.setFavorite(favorite ? "Yes" : "No");
        if (sInstance != null) sInstance.refreshRows();
    }

    public static boolean isItemHidden(BaseModel baseModel, String rowId) {
        // Ids are compared as decimal strings, the form saveIds stores.
        return loadIds(HIDDEN_ITEMS_KEY + rowId).contains(String.valueOf(baseModel.getId()));
    }

    public static void hideItem(BaseModel baseModel, String rowId) {
        setItemHidden(baseModel, rowId, true);
    }

    public static void unHideItem(BaseModel baseModel, String rowId) {
        setItemHidden(baseModel, rowId, false);
    }

    private static void setItemHidden(BaseModel baseModel, String rowId, boolean hidden) {
        List<String> ids = loadIds(HIDDEN_ITEMS_KEY + rowId);
        String id = String.valueOf(baseModel.getId());
        // Removing before adding keeps one copy per id, so hiding twice adds no duplicate and
        // unhiding an id that is not stored changes nothing.
        ids.remove(id);
        if (hidden) ids.add(id);
        saveIds(HIDDEN_ITEMS_KEY + rowId, ids);
        if (sInstance != null) sInstance.refreshRows();
    }

    /**
     * The positions are those of getRowItems(rowId, true); the row's whole order is stored, so
     * geo-blocked and hidden items keep their places.
     */
    public static void moveItem(BaseModel baseModel, String rowId, int fromPosition, int toPosition) {
        // The target comes from the visible list without hidden items, but the new order is built
        // on the full order from getRowOrder.
        BaseModel target = sInstance.getRowItems(Integer.parseInt(rowId), true).get(toPosition);
        List<String> ids = new ArrayList<>();
        for (BaseModel item : sInstance.getRowOrder(Integer.parseInt(rowId))) {
            ids.add(String.valueOf(item.getId()));
        }
        // The index is taken before the moved id is removed, which puts a forward move after the
        // target and a backward move before it; e.g. with order A,B,C,D, moving A to 1 gives
        // B,A,C,D and moving D to 1 gives A,D,B,C.
        int index = ids.indexOf(String.valueOf(target.getId()));
        ids.remove(String.valueOf(baseModel.getId()));
        ids.add(index, String.valueOf(baseModel.getId()));
        saveIds(ROW_ORDER_KEY + rowId, ids);
        sInstance.refreshRows();
    }

    private static List<String> loadIds(String key) {
        String stored = Utils.loadFromInternalStorage(Utils.getMainContext(), key);
        // Arrays.asList is fixed-size, so it is copied into an ArrayList that callers can add to
        // and remove from.
        return stored != null ? new ArrayList<>(Arrays.asList(TextUtils.split(stored, ","))) : new ArrayList<String>();
    }

    private static void saveIds(String key, List<String> ids) {
        // Ids are joined with commas, the separator loadIds splits on.
        Utils.saveToInternalStorage(Utils.getMainContext(), key, TextUtils.join(",", ids));
    }

    private LocalData getLocalData() {
        return RemoteManager.getInstance(mContext).getLocalData();
    }

    public List<BaseModel> getRowItems(int rowId, boolean showAll) {
        return getRowItems(rowId, showAll, false);
    }

    /**
     * A new list of the row's items available in the current geo, in the stored order (items
     * not in it follow in their own order). Hidden items are left out unless withHidden. Without
     * showAll a long row is cut short and ends with the "Show All" card.
     */
    public List<BaseModel> getRowItems(int rowId, boolean showAll, boolean withHidden) {
        // A set makes each hidden check a constant-time lookup.
        Set<String> hiddenIds = new HashSet<>(loadIds(HIDDEN_ITEMS_KEY + rowId));
        List<BaseModel> items = new ArrayList<>();
        for (BaseModel item : getGeoLocationValid(getRowOrder(rowId))) {
            if (withHidden || !hiddenIds.contains(String.valueOf(item.getId()))) {
                items.add(item);
            }
        }

        // E.g. 14 visible items give the first 10 followed by the items of getExpandList, while
        // exactly 10 items are left as they are.
        if (!showAll && items.size() > ROW_MAX_ITEMS) {
            items = new ArrayList<>(items.subList(0, ROW_MAX_ITEMS));
            items.addAll(getLocalData().getExpandList());
        }
        return items;
    }

    /**
     * The row's whole source, geo-blocked and hidden items too, in the stored order (items not in
     * it follow in their own order).
     */
    private List<BaseModel> getRowOrder(int rowId) {
        // Copied so the sort below does not reorder LocalData's or RemoteManager's own list.
        List<BaseModel> items = new ArrayList<BaseModel>(getRowSource(rowId));
        List<String> order = loadIds(ROW_ORDER_KEY + rowId);
        if (!order.isEmpty()) {
            final Map<String, Integer> positions = new HashMap<>();
            for (int i = 0; i < order.size(); i++) {
                positions.put(order.get(i), i);
            }
            // Ids missing from the stored order rank as Integer.MAX_VALUE, and Collections.sort is
            // stable, so they follow the ordered ones in source order; e.g. order 7,3 over source
            // 1,3,5,7 gives 7,3,1,5.
            Collections.sort(items, new Comparator<BaseModel>() {
                @Override
                public int compare(BaseModel first, BaseModel second) {
                    Integer firstPosition = positions.get(String.valueOf(first.getId()));
                    Integer secondPosition = positions.get(String.valueOf(second.getId()));
                    return Integer.compare(firstPosition != null ? firstPosition : Integer.MAX_VALUE,
                            secondPosition != null ? secondPosition : Integer.MAX_VALUE);
                }
            });
        }
        return items;
    }

    private List<? extends BaseModel> getRowSource(int rowId) {
        LocalData data = getLocalData();
        switch (rowId) {
            // Favourites come from RemoteManager's static list, not from LocalData.
            case ROW_FAVORITES: return RemoteManager.getFavorites();
            case ROW_PERSIAN: return data.getPersianTv();
            case ROW_IRIB_SEPEHR: return data.getIribSepehrTv();
            case ROW_KURDISH: return data.getKurdishTv();
            case ROW_TURKISH: return data.getTurkishTv();
            case ROW_ARABIC: return data.getArabicTv();
            case ROW_AFGHAN: return data.getAfghanTv();
            case ROW_ENGLISH: return data.getEnglishTv();
            case ROW_USER_DEFINED: return data.getUserDefinedValidTv();
            case ROW_RECORDINGS: return data.getUserRecordingsTv();
            case ROW_IPTV: return data.getIpTvTv();
            case ROW_SETTINGS: return data.getSettings();
        }
        // An M3U row holds the channels of one row description
        String m3uRow = getM3uRows(data).get(rowId - ROW_M3U);
        // Matching is exact equality on the whole description, title and url together; e.g. row
        // 101 keeps the channels whose description equals the second distinct one.
        List<Tv> tvList = new ArrayList<>();
        for (Tv tv : data.getUserM3uTv()) {
            if (m3uRow.equals(tv.getDescription())) tvList.add(tv);
        }
        return tvList;
    }

    /**
     * The M3U channels carry their row description ("title,url") as their description.
     */
    private List<String> getM3uRows(LocalData data) {
        List<String> m3uRows = new ArrayList<>();
        for (Tv tv : data.getUserM3uTv()) {
            // First appearance sets the order, so M3U row ids follow getUserM3uTv, and repeated
            // descriptions collapse into one row.
            if (!m3uRows.contains(tv.getDescription())) m3uRows.add(tv.getDescription());
        }
        return m3uRows;
    }

    /**
     * Row ids in display order; the language rows follow LocalData's channel order.
     */
    private List<Integer> getRowIds(LocalData data) {
        // Language rows rank by where their first channel sits in the full channel list; empty
        // rows are dropped first because the comparator reads element 0.
        final List<Tv> allTv = data.getAllTv(false);
        List<Integer> languageRows = new ArrayList<>();
        for (int rowId = ROW_PERSIAN; rowId <= ROW_ENGLISH; rowId++) {
            if (!getRowSource(rowId).isEmpty()) languageRows.add(rowId);
        }
        Collections.sort(languageRows, new Comparator<Integer>() {
            @Override
            public int compare(Integer first, Integer second) {
                return allTv.indexOf(getRowSource(first).get(0)) - allTv.indexOf(getRowSource(second).get(0));
            }
        });

        // Favourites come first and settings last; rows that turn out empty are still listed here,
        // and refreshRows decides which to skip.
        List<Integer> rowIds = new ArrayList<>();
        rowIds.add(ROW_FAVORITES);
        rowIds.addAll(languageRows);
        rowIds.addAll(Arrays.asList(ROW_USER_DEFINED, ROW_RECORDINGS, ROW_IPTV));
        for (int i = 0; i < getM3uRows(data).size(); i++) {
            rowIds.add(ROW_M3U + i);
        }
        rowIds.add(ROW_SETTINGS);
        return rowIds;
    }

    /**
     * The setting cards after a row's items: the row's own (edit favourites, edit user channels),
     * then grid view, sort (edit_list) and hide (delete_list).
     */
    private List<Setting> getRowCards(int rowId, LocalData data) {
        List<Setting> cards = new ArrayList<>();
        // The settings row gets no extra cards.
        if (rowId == ROW_SETTINGS) return cards;
        if (rowId == ROW_FAVORITES) cards.addAll(data.getEditFavorites());
        if (rowId == ROW_USER_DEFINED) cards.addAll(data.getEditUserDefined());
        cards.addAll(data.getGridView());
        cards.addAll(data.getEditList());
        cards.addAll(data.getDeleteList());
        return cards;
    }

    private String getRowTitle(int rowId) {
        if (rowId == ROW_SETTINGS) return mContext.getString(R.string.settings_title);
        // An M3U row's title is its description up to the first comma.
        if (rowId >= ROW_M3U) return getM3uRows(getLocalData()).get(rowId - ROW_M3U).split(",")[0];
        // Ids 0 to 10 index R.array.row_titles, so its entries must follow the row constants.
        return mContext.getResources().getStringArray(R.array.row_titles)[rowId];
    }

    private int getRowIcon(int rowId) {
        if (rowId == ROW_FAVORITES) return R.drawable.star_icon;
        if (rowId == ROW_RECORDINGS) return R.drawable.recording;
        if (rowId == ROW_SETTINGS) return R.drawable.setting_icon;
        return R.drawable.general_tv_logo;
    }

    /**
     * Rebuilds every row. Empty rows are left out, except favourites and user channels, whose
     * cards add to them.
     */
    private void refreshRows() {
        LocalData data = getLocalData();
        // Clearing first makes each call a full rebuild with no duplicate rows.
        mRowsAdapter.clear();
        for (int rowId : getRowIds(data)) {
            List<BaseModel> items = getRowItems(rowId, false);
            if (items.isEmpty() && rowId != ROW_FAVORITES && rowId != ROW_USER_DEFINED) continue;
            ArrayObjectAdapter rowAdapter = new ArrayObjectAdapter(mCardPresenter);
            // Items and cards share one adapter, so a row shows its items, then any expand card,
            // then its setting cards.
            rowAdapter.addAll(0, items);
            rowAdapter.addAll(rowAdapter.size(), getRowCards(rowId, data));
            mRowsAdapter.add(new ListRow(new IconHeaderItem(rowId, getRowTitle(rowId), getRowIcon(rowId)), rowAdapter));
        }
    }

    private void setupRowsAdapter() {
        // Header colour and select effect are read from ThemeManager only when the presenter is
        // made, which is why applySettings builds a new adapter after a theme change.
        CustomListRowPresenter rowPresenter = new CustomListRowPresenter();
        rowPresenter.setHeaderTextColor(ThemeManager.getHeaderTextColor());
        rowPresenter.setSelectEffectEnabled(ThemeManager.isSelectEffectEnabled());
        mRowsAdapter = new ArrayObjectAdapter(rowPresenter);
        setAdapter(mRowsAdapter);
    }

    private void applyTheme(View view) {
        // These three need no view; the window colours and background below do, so they are
        // skipped while the view is null.
        setBrandColor(ThemeManager.getBrandColor());
        setSearchAffordanceColor(ThemeManager.getSearchIconBackgroundColor());
        setBadgeDrawable(ThemeManager.getBannerDrawable());
        if (view != null) {
            Utils.setStatusBarColor(ThemeManager.getStatusBarColor(), ThemeManager.getStatusBarVisibility());
            Utils.setNavigationBarColor(ThemeManager.getNavigationBarColor());
            view.setSystemUiVisibility(ThemeManager.getNavigationBarVisibility());
            view.setBackgroundColor(ThemeManager.getBackgroundColor());
            // A background drawable, when ThemeManager has one, replaces the plain colour set
            // above.
            if (ThemeManager.getBackgroundDrawable() != null) {
                view.setBackground(ThemeManager.getBackgroundDrawable());
            }
        }
    }

    /**
     * Applies the stored settings: language, colours, then rows made anew so cards take the
     * theme and the card size.
     */
    private void applySettings() {
        setupLanguageOnResume();
        applyTheme(getView());
        setupRowsAdapter();
        refreshRows();
    }

    /**
     * Puts the chosen app language into the resources, so dialogs and toasts use it.
     */
    public void setupLanguageOnResume() {
        // Without a stored choice the device language is left alone; mContext is null before
        // onAttach.
        if (sAppLanguage == null || mContext == null) return;
        // Locale.setDefault also changes the process default, so locale-aware formatting elsewhere
        // follows the app language.
        Locale locale = new Locale(sAppLanguage);
        Locale.setDefault(locale);
        Resources resources = mContext.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {
            // Every clicked card is cast to BaseModel; the row id is passed on as a string and
            // parsed back by getRowItems and the opened screens.
            handleItemClicked((BaseModel) item, row, String.valueOf(row.getId()));
        }
    }

    /**
     * A channel opens the player on its row; a setting card opens its screen or dialog, found by
     * the LocalData list it comes from. Other screens pass no row.
     */
    public void handleItemClicked(BaseModel item, Row row, String rowId) {
        LocalData data = getLocalData();
        Bundle args = new Bundle();
        // Every screen opened from here gets the row id, so the player, grid, sort and hide
        // screens work on the same row.
        args.putString("presenter_row_id", rowId);
        if (item instanceof Tv) {
            args.putString("channel_id", String.valueOf(item.getId()));
            openFragment(new PlayerFragment(), App.PLAYER_FRAGMENT_TAG, args);
        } else if (data.getExpandList().contains(item) || data.getGridView().contains(item)) {
            args.putString("presenter_row_title", row.getHeaderItem().getName());
            openFragment(new GridListFragment(), App.GRID_FRAGMENT_TAG, args);
        } else if (data.getEditList().contains(item)) {
            openFragment(new SortListChannelsFragment(), App.SORT_LIST_CHANNELS_FRAGMENT_TAG, args);
        } else if (data.getDeleteList().contains(item)) {
            openFragment(new HideListChannelsFragment(), App.HIDE_LIST_CHANNELS_FRAGMENT_TAG, args);
        } else if (data.getEditFavorites().contains(item)) {
            openFragment(new EditFavoritesFragment(), App.EDIT_FAVORITES_FRAGMENT_TAG, args);
        } else if (data.getEditUserDefined().contains(item)) {
            openFragment(new AddChannelsFragment(this), App.ADD_CHANNELS_FRAGMENT_TAG, args);
        } else if (data.getSettings().contains(item)) {
            handleSettingClicked((Setting) item);
        }
    }

    private void openFragment(Fragment fragment, String tag, Bundle args) {
        fragment.setArguments(args);
        // The tag is used both as the fragment tag and as the back-stack name, so the back-stack
        // listener can find the screen by it.
        getParentFragmentManager().beginTransaction()
                .replace(R.id.main_browse_fragment, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    /**
     * Opens search; a query is filled in once the search view exists.
     */
    public void startSearchActivity(String query) {
        SearchFragment searchFragment = new SearchFragment();
        openFragment(searchFragment, App.SEARCH_FRAGMENT_TAG, null);
        if (query != null) {
            // Runs the pending replace now so the search fragment's view exists before the text is
            // set.
            getParentFragmentManager().executePendingTransactions();
            searchFragment.setSearchText(query);
        }
    }

    /**
     * Closes the screens opened from here.
     */
    public void closeChildFragment() {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry and returns to this screen.
        getParentFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public Tv getNextTv(String rowId, String tvId) {
        return getRowTv(rowId, tvId, 1);
    }

    public Tv getPreviousTv(String rowId, String tvId) {
        return getRowTv(rowId, tvId, -1);
    }

    /**
     * The channel step places from tvId in the row, or null past either end.
     */
    private Tv getRowTv(String rowId, String tvId, int step) {
        // Uses the whole row, so stepping passes the ten-item cut but skips hidden items; the
        // neighbour is cast to Tv, so the row must hold channels only. E.g. in A,B,C the next of C
        // and the previous of A are null, and an id not in the row also gives null.
        List<BaseModel> items = getRowItems(Integer.parseInt(rowId), true);
        for (int i = 0; i < items.size(); i++) {
            if (String.valueOf(items.get(i).getId()).equals(tvId)) {
                int index = i + step;
                return index >= 0 && index < items.size() ? (Tv) items.get(index) : null;
            }
        }
        return null;
    }

    /**
     * The settings row, matched by title: night mode flips; theme, language and card size are
     * chosen in a dialog. Each is stored, then applied.
     */
    private void handleSettingClicked(Setting setting) {
        String title = setting.getTitle();
        // Matching is on the untranslated title, so a translated display title does not affect it.
        if (title.equals("Night Mode")) {
            // Stores the opposite of the current value; saveSetting then reloads and applies it.
            saveSetting(NIGHT_MODE_KEY, String.valueOf(!sNightMode));
        } else if (title.equals("Theme")) {
            showSettingDialog(setting, THEME_KEY, ThemeManager.THEME_OPTIONS, ThemeManager.THEME_OPTIONS, sTheme);
        } else if (title.equals("Language")) {
            List<String> codes = new ArrayList<>();
            List<String> names = new ArrayList<>();
            for (String code : Utils.getDisplayLanguageCodes()) {
                codes.add(code);
                names.add(Utils.getLanguageName(code, code));
            }
            showSettingDialog(setting, APP_LANGUAGE_KEY, names.toArray(new String[0]), codes.toArray(new String[0]), Utils.getAppLanguage());
        } else if (title.equals("Card Size")) {
            String[] labels = new String[SCALE_FACTORS.length];
            for (int i = 0; i < SCALE_FACTORS.length; i++) {
                // Labels are percentages, e.g. 0.8 becomes 80% and 1.5 becomes 150%.
                labels[i] = Math.round(Double.parseDouble(SCALE_FACTORS[i]) * 100) + "%";
            }
            // String.valueOf of the stored double, e.g. 1.2 gives "1.2", equals its SCALE_FACTORS
            // entry, which marks the current choice.
            showSettingDialog(setting, SCALE_FACTOR_KEY, labels, SCALE_FACTORS, String.valueOf(sScaleFactor));
        }
    }

    private void showSettingDialog(Setting setting, final String key, String[] labels, final String[] values, String current) {
        setupLanguageOnResume();
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, ThemeManager.getAlertDialogStyle());
        builder.setTitle(setting.getTitleTranslated());
        // indexOf gives -1 when the current value is not among the values, and then no entry
        // starts checked.
        builder.setSingleChoiceItems(labels, Arrays.asList(values).indexOf(current), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Utils.dismissAlertDialog(dialog);
                saveSetting(key, values[which]);
            }
        });
        // The size hints passed are the label count plus one and the longest label's length plus
        // two; e.g. the card size labels 80% to 150% give 5 and 6.
        int width = 0;
        for (String label : labels) {
            width = Math.max(width, label.length());
        }
        Utils.showAlertDialog(builder.create(), labels.length + 1, width + 2, Gravity.CENTER, true);
    }

    private void saveSetting(String key, String value) {
        // Stores the value, rereads all settings into the static fields, then reapplies language,
        // theme and rows so the screen matches what is stored.
        Utils.saveToInternalStorage(mContext, key, value);
        loadSettings(mContext);
        applySettings();
    }
}
