/*
 * Shows the user's own channel entries in a leanback vertical grid and lets the user edit each one
 * in a dialog. onCreate builds the grid and card presenters, fills the adapter through
 * loadChannels from RemoteManager's local data, and registers the click listener. Clicking a Tv
 * opens handleEditTv, whose save handler writes the fields back into that same Tv object, picks a
 * server name from its URL, refreshes the grid, stores the channel through RemoteManager and logs
 * a Firebase event. Clicking the Setting titled "Guide" shows an information dialog. onDetach asks
 * RemoteManager to fetch data again.
 */
package com.aldeto.androidtv.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.TextViewCompat;
import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldeto.androidtv.R;
import com.aldeto.androidtv.model.LocalData;
import com.aldeto.androidtv.model.Setting;
import com.aldeto.androidtv.model.Tv;
import com.aldeto.androidtv.presenter.CardPresenter;
import com.aldeto.androidtv.remote.RemoteManager;
import com.aldeto.androidtv.url.EmbeddedStreamingUrlManager;
import com.aldeto.androidtv.url.YoutubeUrlManager;
import com.aldeto.androidtv.util.ThemeManager;
import com.aldeto.androidtv.util.Utils;

public class AddChannelsFragment extends VerticalGridSupportFragment {
    /**
     * Column count handed to the grid presenter in onCreate.
     */
    private int num_vertical_columns = 6;

    private ArrayObjectAdapter mAdapter;
    /**
     * Set by every constructor and cleared only by removeInstance, so getInstance returns the most
     * recently constructed fragment, or null after removal.
     */
    private static AddChannelsFragment sInstance;
    /**
     * Supplies the context loadChannels uses to reach RemoteManager; the no-argument constructor
     * takes it from MainFragment.getInstance().
     */
    private MainFragment mainFragment;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Assigned in onCreate and used afterwards for dialogs, the toast, the package manager check
     * and the refresh in onDetach.
     */
    private Context mContext;

    /**
     * Used when the system creates the fragment again, as after a restart of the process.
     */
    public AddChannelsFragment() {
        this(MainFragment.getInstance());
    }

    /**
     * Registers this fragment as the static instance as well as storing the main screen reference.
     */
    public AddChannelsFragment(MainFragment mainFragment) {
        this.mainFragment = mainFragment;
        sInstance = this;
    }

    public static AddChannelsFragment getInstance() {
        return sInstance;
    }

    public static void removeInstance(){
        sInstance = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The superclass builds the leanback grid layout; the theme colours for the system bars
        // and the background are applied on top of it.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        Utils.setStatusBarColor(ThemeManager.getStatusBarColor(), ThemeManager.getStatusBarVisibility());
        Utils.setNavigationBarColor(ThemeManager.getNavigationBarColor());
        view.setSystemUiVisibility(ThemeManager.getNavigationBarVisibility());

        view.setBackgroundColor(ThemeManager.getBackgroundColor());
        // Only reached when a title view exists; a long press on its search affordance shows a
        // toast and consumes the event.
        if (getTitleViewAdapter() != null) {
            getTitleViewAdapter().getSearchAffordanceView().setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Toast.makeText(mContext, "Long Click", Toast.LENGTH_LONG).show();
                    return true;
                }
            });
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be assigned before isDirectToTV runs, which happens further down and inside
        // createGridViewHolder.
        mContext = getContext();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        setTitle(getActivity().getString(R.string.add_channels_title));

        // [START] grid section
        VerticalGridPresenter verticalGridPresenter = new VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_MEDIUM, false) {
            @Override
            protected VerticalGridPresenter.ViewHolder createGridViewHolder(ViewGroup parent) {
                // Uses a custom grid layout instead of the default one. On devices without the
                // leanback feature, the layout manager is swapped for a single-row horizontal
                // GridLayoutManager, so cards scroll sideways.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_lb_vertical_grid, parent, false);
                final VerticalGridView gridView = view.findViewById(R.id.browse_grid);
                if (!isDirectToTV()) {
                    gridView.setLayoutManager(new GridLayoutManager(getContext(), 1, GridLayoutManager.HORIZONTAL, false));
                }
                // A spacing of 15 px on each side gives 30 px between neighbouring cards.
                gridView.addItemDecoration(new SpacesItemDecoration(15));
                gridView.setBackgroundColor(ThemeManager.getBackgroundColor());
                return new VerticalGridPresenter.ViewHolder(gridView);
            }

            @Override
            protected void initializeGridViewHolder(VerticalGridPresenter.ViewHolder vh) {
                super.initializeGridViewHolder(vh);
            }
        };
        // Ignored in practice on non-TV devices, because the horizontal layout manager set above
        // lays the cards out in one row.
        verticalGridPresenter.setNumberOfColumns(num_vertical_columns);
        setGridPresenter(verticalGridPresenter);

        CardPresenter cardPresenter = new CardPresenter();
        // [END] grid section
        if (!isDirectToTV()) {
            // Non-TV devices get fixed 250 by 250 cards instead of the presenter's own size.
            cardPresenter.setmCardHeight(250);
            cardPresenter.setmCardWidth(250);
        }
        // Kept in a field so loadChannels and the save handler in handleEditTv can repopulate and
        // refresh the grid.
        mAdapter = new ArrayObjectAdapter(cardPresenter);
        setAdapter(mAdapter);

        // Runs after the adapter is attached, so the cards appear as soon as the grid is shown.
        loadChannels();
        setupEventListeners();
    }

    private void loadChannels() {
        // Clears the adapter before refilling it, so calling this again does not duplicate cards.
        // Guide settings are added before user-defined channels, so they always lead the grid.
        LocalData localData = RemoteManager.getInstance(mainFragment.getmContext()).getLocalData();
        mAdapter.clear();

        for (Setting setting: localData.getGuideUserDefined()) {
            mAdapter.add(setting);
        }

        for (Tv tv: localData.getUserDefinedTv()) {
            mAdapter.add(tv);
        }
    }

    private void setupEventListeners() {
        setOnItemViewClickedListener(new ItemViewClickedListener());
    }

    /**
     * Dispatches by item type. A Setting whose title is anything other than "Guide" is ignored, as
     * is any other item type.
     */
    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object o,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {
            if (o instanceof Tv) {
                Tv userChannel = (Tv) o;
                handleEditTv(userChannel);
            } else if (o instanceof Setting) {
                Setting setting = (Setting)o;
                if (setting.getTitle().equals("Guide")) {
                    handleDisplayGuide();
                }
            }
        }
    }

    /**
     * Applies the same offset to all four sides of every item, so the gap between two adjacent
     * items is twice the space value.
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

    @Override
    public void onDetach() {
        super.onDetach();

        // Leaving this screen triggers a fresh data fetch, so the other screens pick up channel
        // edits made here. This screen's own context is used, since the main screen may already
        // be detached when the activity is destroyed.
        RemoteManager.getInstance(mContext).fetchData();
    }

    /**
     * Refreshes the main screen's language setup before building the dialog, so its strings use
     * the current language. The dialog has only a title and a message, with no buttons, and is
     * shown centred.
     */
    private void handleDisplayGuide() {
        MainFragment.getInstance().setupLanguageOnResume();

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, ThemeManager.getAlertDialogStyle());
        builder.setTitle(mContext.getString(R.string.guide_user_channel_dialog_title));
        builder.setMessage(mContext.getString(R.string.guide_user_channel_dialog_text));

        // Showing Alert Message
        double paddingHorizontal = 7;
        int gravity = Gravity.CENTER;
        Utils.showAlertDialog(builder.create(), paddingHorizontal, 20, gravity, true);
    }

    /**
     * Builds a vertical form of four single-line fields, in this order: title, description, URL
     * and thumbnail. Each field is prefilled from the Tv. Only the thumbnail is null-checked; the
     * other three values are expected to be non-null. The save handler edits the same Tv object
     * that the grid adapter holds.
     */
    private void handleEditTv(Tv userChannel) {
        MainFragment.getInstance().setupLanguageOnResume();

        String tvTitle =  userChannel.getTitle();
        String tvDescription =   userChannel.getDescription();
        String tvUrl =   userChannel.getUrl();
        String tvRemoteThumbnail =   userChannel.getRemoteThumbnail();

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, ThemeManager.getAlertDialogStyle());
        builder.setTitle(getActivity().getString(R.string.edit_channel_dialog_title));

        // Set up the input
        LinearLayout ll = new LinearLayout(mContext);
        ll.setOrientation(LinearLayout.VERTICAL);

        // Set up the input
        final EditText editTvTitle = new EditText(mContext);
        editTvTitle.setHint(getActivity().getString(R.string.edit_channel_dialog_title_hint));
        if (!tvTitle.isEmpty()) {
            editTvTitle.setText(tvTitle);
        }
        editTvTitle.setSingleLine();
        // Adds 20 px of horizontal padding while keeping the theme's top and bottom padding; the
        // other three fields repeat this setup.
        editTvTitle.setPadding(20, editTvTitle.getPaddingTop(), 20, editTvTitle.getPaddingBottom());
        editTvTitle.setTextColor(ThemeManager.getCardTitleTextColor());
        TextViewCompat.setTextAppearance(editTvTitle, ThemeManager.getAlertDialogStyle() );
        ll.addView(editTvTitle);

        // Set up the input
        final EditText editTvDescription = new EditText(mContext);
        editTvDescription.setHint(getActivity().getString(R.string.edit_channel_dialog_description_hint));
        if (!tvDescription.isEmpty()) {
            editTvDescription.setText(tvDescription);
        }
        editTvDescription.setSingleLine();
        editTvDescription.setPadding(20, editTvDescription.getPaddingTop(), 20, editTvDescription.getPaddingBottom());
        editTvDescription.setTextColor(ThemeManager.getCardTitleTextColor());
        TextViewCompat.setTextAppearance(editTvDescription, ThemeManager.getAlertDialogStyle() );
        ll.addView(editTvDescription);

        // Set up the input
        final EditText editTvUrl = new EditText(mContext);
        editTvUrl.setHint(getActivity().getString(R.string.edit_channel_dialog_url_hint));
        if (!tvUrl.isEmpty()) {
            editTvUrl.setText(tvUrl);
        }
        editTvUrl.setSingleLine();
        editTvUrl.setPadding(20, editTvUrl.getPaddingTop(), 20, editTvUrl.getPaddingBottom());
        editTvUrl.setTextColor(ThemeManager.getCardTitleTextColor());
        TextViewCompat.setTextAppearance(editTvUrl, ThemeManager.getAlertDialogStyle() );

        // Set up the input
        final EditText editTvRemoteThumbnail = new EditText(mContext);
        editTvRemoteThumbnail.setHint(getActivity().getString(R.string.edit_channel_dialog_remote_thumbnail_hint));
        if (tvRemoteThumbnail != null && !tvRemoteThumbnail.isEmpty()) {
            editTvRemoteThumbnail.setText(tvRemoteThumbnail);
        }
        editTvRemoteThumbnail.setSingleLine();
        editTvRemoteThumbnail.setPadding(20, editTvRemoteThumbnail.getPaddingTop(), 20, editTvRemoteThumbnail.getPaddingBottom());
        editTvRemoteThumbnail.setTextColor(ThemeManager.getCardTitleTextColor());
        TextViewCompat.setTextAppearance(editTvRemoteThumbnail, ThemeManager.getAlertDialogStyle() );

        // When the keyboard's "next" action fires on the URL field, focus moves explicitly to the
        // thumbnail field and the event is consumed. Other actions return false and keep their
        // default handling.
        editTvUrl.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_NEXT) {
                    editTvRemoteThumbnail.requestFocus();
                    return true;
                }
                return false;
            }
        });

        // The URL and thumbnail fields are added after the listener is set up, but the layout
        // order stays title, description, URL, thumbnail.
        ll.addView(editTvUrl);
        ll.addView(editTvRemoteThumbnail);

        builder.setView(ll);

        // Set up the buttons
        builder.setPositiveButton(getActivity().getString(R.string.save_button_title), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String editTitle = editTvTitle.getText().toString();;
                String editDescription = editTvDescription.getText().toString();
                String editUrl = editTvUrl.getText().toString();
                String editRemoteThumbnail = editTvRemoteThumbnail.getText().toString();

                if (!editUrl.isEmpty() && !editUrl.startsWith("https://") && !editUrl.startsWith("http://")) {
                    editUrl = "https://" + editUrl;
                }

                userChannel.setTitle(editTitle);
                userChannel.setDescription(editDescription);
                userChannel.setUrl(editUrl);
                // The channel name depends on the title, the URL's hash code and the id, so
                // editing the title or the URL produces a new name. For example, title "News", id
                // 7 and a URL hashing to -42 give "News_-42_7".
                userChannel.setChannelName(editTitle + "_" + editUrl.hashCode() + "_" + userChannel.getId());
                // Only URLs containing this fixed host get a fixed referer; for every other URL
                // the referer is left unchanged.
                if (editUrl.contains("https://www.webcsn.ru.com/")) {
                    userChannel.setStreamingUrlReferer("https://player.licenses4.me/");
                }

                // Lower-casing makes the extension and host checks below case-insensitive.
                String lowerCaseUrl = editUrl.toLowerCase();

                if (lowerCaseUrl.contains(".m3u8") || lowerCaseUrl.contains(".mpd") || lowerCaseUrl.contains(".mp4") || lowerCaseUrl.contains(".mp3") || lowerCaseUrl.contains(".mkv")) {
                    userChannel.setServerName("");
                } else if (lowerCaseUrl.contains("youtube.com") || lowerCaseUrl.contains("https://youtu.be")) {
                    userChannel.setServerName("YouTubeHls");
                    YoutubeUrlManager.getObject().clearUrl(userChannel.getChannelName());
                } else {
                    userChannel.setServerName("EmbeddedWebView");
                    EmbeddedStreamingUrlManager.getObject().clearUrl(userChannel.getChannelName());
                }

                // Any value starting with "http" in any letter case covers both http and https.
                // Other input, including an empty field, clears the thumbnail and the preferred
                // image, so the thumbnail is never null after saving.
                if (editRemoteThumbnail.toLowerCase().startsWith("http")) {
                    userChannel.setRemoteThumbnail(editRemoteThumbnail);
                    userChannel.setPreferredImageResource("remote");
                } else {
                    userChannel.setRemoteThumbnail("");
                    userChannel.setPreferredImageResource(null);
                }

                // The edited Tv is the same object held by the adapter, so notifying the whole
                // range redraws its card with the new values.
                mAdapter.notifyArrayItemRangeChanged(0, mAdapter.size());

                // Stores the channel, drops the local TV cache and also clears any embedded URL
                // cached under the channel's id, in addition to the entry keyed by channel name
                // cleared above.
                RemoteManager.setUserChannel(userChannel);
                RemoteManager.getInstance(mContext).getLocalData().clearTvCache();
                EmbeddedStreamingUrlManager.getObject().clearUrl(String.valueOf(userChannel.getId()));
                // log add_channels
                logAddChannel(userChannel);
            }
        });

        // Cancelling only dismisses the dialog; the Tv stays unchanged because fields are copied
        // back only on save.
        builder.setNegativeButton(getActivity().getString(R.string.cancel_button_title), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Utils.dismissAlertDialog(dialog);
            }
        });

        // Showing Alert Message
        double paddingHorizontal = 6;
        // The edit dialog is shown at the top with horizontal padding 6.
        int gravity = Gravity.TOP;
        Utils.showAlertDialog(builder.create(), paddingHorizontal, 20, gravity, true);
    }

    /**
     * True when the device reports the leanback feature; this needs mContext, so it can only be
     * called after onCreate has assigned it.
     */
    private boolean isDirectToTV() {
        PackageManager pm = mContext.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    /**
     * Logs nothing when the URL is empty. The URL and thumbnail are cut to at most 49 characters,
     * so an 80-character URL is sent as its first 49. The thumbnail is non-null here because the
     * save handler always sets it.
     */
    private void logAddChannel(Tv selectedTv) {
        Bundle bundle = new Bundle();
        String tv_id = String.valueOf(selectedTv.getId());
        String tv_title = selectedTv.getTitle();
        String tv_description = selectedTv.getDescription();
        String tv_url = selectedTv.getUrl();
        String tv_remote_thumbnail = selectedTv.getRemoteThumbnail();

        if (!tv_url.isEmpty()) {
            bundle.putString("channel_id", tv_id);
            bundle.putString("channel_title", tv_title);
            bundle.putString("channel_description", tv_description);
            bundle.putString("channel_url", tv_url.substring(0,  Math.min(tv_url.length(), 49)));
            bundle.putString("remote_thumbnail", tv_remote_thumbnail.substring(0,  Math.min(tv_remote_thumbnail.length(), 49)));
            bundle.putString("device_language", Utils.getPhoneLanguage());
            mFirebaseAnalytics.logEvent("add_channels", bundle);
        }
    }
}
