/*
 * Drives the main screen through the App activity that AppTestBase launches, checking the rows and
 * their headers, the screens that cards open, what a restart keeps, the player's channel steps and
 * the settings row. Most tests reach a card by row id through row and titles from AppTestBase.
 * They act on it through click, which hands the card to MainFragment's click listener and waits
 * for a fragment with a given tag to resume. choose builds on click: it opens a settings card,
 * then picks an item in the latest AlertDialog. restart drops the activity and the MainFragment
 * and RemoteManager singletons before launching again, so anything that survives it must come from
 * stored state.
 */
package com.aldeto.androidtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import com.google.gson.Gson;
import com.aldeto.androidtv.fragment.MainFragment;
import com.aldeto.androidtv.model.BaseModel;
import com.aldeto.androidtv.model.LocalData;
import com.aldeto.androidtv.model.Tv;
import com.aldeto.androidtv.presenter.CustomImageCardView2;
import com.aldeto.androidtv.remote.RemoteManager;
import com.aldeto.androidtv.util.ThemeManager;
import com.aldeto.androidtv.util.Utils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The main screen's jobs, through App as its host starts it: the rows, the screens its cards
 * open, what survives a restart, the player's next and previous channel, and the settings row.
 */
public class MainScreenTest extends AppTestBase {

    private static final List<String> ROW_CARDS = Arrays.asList("Grid View", "Sort Channels", "Hide Channels");

    /**
     * Puts the JVM default locale back after each test, so a language change made in one test
     * cannot alter the titles or headers that the next test expects.
     */
    @After
    public void tearDown() {
        Locale.setDefault(Locale.US);
    }

    @Test
    public void launchShowsTheBundledRowsWithTheirHeaders() {
        ActivityController<App> controller = launch(true);
        // Waits up to ten seconds for the row with id 10, so the header list below is read only
        // once the rows up to that id are in place.
        waitFor(() -> row(10) != null, 10000);

        // headers() reads rows by adapter position, while titles takes a row id. Settings is at
        // position 10 here but is read as titles(11) below, so ids and positions part ways for
        // some rows.
        assertEquals(Arrays.asList("Favorites", "Persian", "IRIB", "Kurdish", "Turkish", "Arabic", "Afghan", "English",
                "My Channels", "IP TV", "Settings"), headers());
        // Each channel row ends in the same three cards, Grid View, Sort Channels and Hide
        // Channels. Favorites also puts Edit Favorites before them.
        assertEquals(Arrays.asList("Persian One", "Edit Favorites", "Grid View", "Sort Channels", "Hide Channels"), titles(0));
        assertEquals(Arrays.asList("Persian One", "Persian Two", "Persian Global", "Persian Web", "Persian Music"), titles(1).subList(0, 5));
        // English Local is offered only in the US and GB; the stand-in's geo is DE.
        assertEquals(Arrays.asList("English News Live", "English Radio", "Grid View", "Sort Channels", "Hide Channels"), titles(7));
        // My Channels, id 8, has no channels yet, so it shows only Add Channels and the three row
        // cards.
        assertEquals(Arrays.asList("Add Channels", "Grid View", "Sort Channels", "Hide Channels"), titles(8));
        assertEquals(Arrays.asList("Theme", "Night Mode", "Language", "Card Size"), titles(11));
        // find walks the window's views and matches only shown ones, so these checks prove the
        // header and the card are drawn and not only held in an adapter.
        View decor = controller.get().getWindow().getDecorView();
        assertNotNull(find(decor, TextView.class, "Persian"));
        assertNotNull(find(decor, CustomImageCardView2.class, "Persian Global"));
    }

    /**
     * On the phone, a card whose logo can't be fetched and whose placeholder names no image still
     * shows.
     */
    @Test
    public void cardWithoutItsLogoOrAPlaceholderImageStillShows() {
        ActivityController<App> controller = launch(false);
        LocalData data = RemoteManager.getInstance(controller.get()).getLocalData();
        // The channel is built from JSON with a logo URL and a placeholder name that is expected
        // to resolve to no image. It is put first in the Persian list.
        data.getPersianTv().add(0, new Gson().fromJson("{\"id\": 150, \"title\": \"No Logo\", \"url\": \"https://cdn.stub.test/hls/persian1/master.m3u8\","
                + " \"remote_thumbnail\": \"https://img.stub.test/logos/missing.png\", \"thumbnail_place_holder\": \"no_such_logo\"}", Tv.class));
        // Hands the changed data to the fragment so that the new card gets a row. The test passes
        // only if the card is found shown within five seconds.
        MainFragment.getInstance().notifyOnLocalDataAvailable(data);
        waitFor(() -> find(controller.get().getWindow().getDecorView(), CustomImageCardView2.class, "No Logo") != null, 5000);
    }

    @Test
    public void showAllAndSettingCardsOpenTheirScreens() {
        ActivityController<App> controller = launch(true);
        for (Tv tv : RemoteManager.getInstance(controller.get()).getLocalData().getAllTv(false)) {
            MainFragment.setTvFavorite(tv, true, controller.get());
        }
        // With every channel favourited, Show All sits at index 10 with ten entries before it.
        // Edit Favorites and the row cards follow it.
        List<String> favorites = titles(0);
        assertEquals("Show All", favorites.get(10));
        assertEquals(Arrays.asList("Edit Favorites", "Grid View", "Sort Channels", "Hide Channels"), favorites.subList(11, 15));

        // Each entry is a row id, a card title and the tag of the fragment the click must open.
        String[][] cards = {{"0", "Show All", App.GRID_FRAGMENT_TAG}, {"0", "Edit Favorites", App.EDIT_FAVORITES_FRAGMENT_TAG},
                {"1", "Grid View", App.GRID_FRAGMENT_TAG}, {"1", "Sort Channels", App.SORT_LIST_CHANNELS_FRAGMENT_TAG},
                {"1", "Hide Channels", App.HIDE_LIST_CHANNELS_FRAGMENT_TAG}, {"8", "Add Channels", App.ADD_CHANNELS_FRAGMENT_TAG}};
        for (String[] card : cards) {
            Fragment screen = click(controller, Integer.parseInt(card[0]), card[1], card[2]);
            // Every opened screen gets the row id as presenter_row_id. Grid screens also get the
            // row title: Favorites for row 0 and Persian for row 1.
            assertEquals(card[0], screen.getArguments().getString("presenter_row_id"));
            if (card[2].equals(App.GRID_FRAGMENT_TAG)) {
                assertEquals(card[0].equals("0") ? "Favorites" : "Persian", screen.getArguments().getString("presenter_row_title"));
            }
            // Back returns to the main screen, and the loop waits for it to resume so that the
            // next click lands on MainFragment again.
            controller.get().onBackPressed();
            waitFor(() -> MainFragment.getInstance().isResumed(), 5000);
        }
    }

    @Test
    public void channelCardOpensThePlayerForThatChannel() {
        ActivityController<App> controller = launch(true);

        // Persian Two in row 1 carries channel id 102. The player receives both the channel id and
        // the row it was opened from.
        Fragment player = click(controller, 1, "Persian Two", App.PLAYER_FRAGMENT_TAG);

        assertEquals("102", player.getArguments().getString("channel_id"));
        assertEquals("1", player.getArguments().getString("presenter_row_id"));
        assertEquals("Persian Two", playerTitle(player));
    }

    @Test
    public void favoritesHiddenItemsAndOrderSurviveARestart() {
        ActivityController<App> controller = launch(true);
        MainFragment.setTvFavorite(tv("Turkish One"), true, controller.get());
        MainFragment.hideItem(tv("Persian Two"), "1");
        List<String> persian = titles(MainFragment.getInstance().getRowItems(1, true));
        // The from-index comes from getRowItems(1, true), the list moveItem works on, rather than
        // from the shown row, so the hidden Persian Two cannot shift it.
        MainFragment.moveItem(tv("Persian Music"), "1", persian.indexOf("Persian Music"), 0);

        restart(controller);

        // After the restart, Turkish One follows Persian One in Favorites. Row 1 starts with the
        // moved Persian Music and no longer shows the hidden Persian Two.
        assertEquals(Arrays.asList("Persian One", "Turkish One"), titles(0).subList(0, 2));
        assertEquals(Arrays.asList("Persian Music", "Persian One", "Persian Global", "Persian Web"), titles(1).subList(0, 4));
    }

    /**
     * The same channel has another neighbour in another row: the player steps through the row it
     * was opened from.
     */
    @Test
    public void nextAndPreviousFollowTheRowThePlayerCameFrom() {
        ActivityController<App> controller = launch(true);
        // Favouriting Kurdish One makes it follow Persian One in Favorites, while in the Persian
        // row Persian Two follows it, so the two rows give different next channels.
        MainFragment.setTvFavorite(tv("Kurdish One"), true, controller.get());
        Fragment player = click(controller, 0, "Persian One", App.PLAYER_FRAGMENT_TAG);

        // Opened from row 0, CHANNEL_UP steps to Favorites' next entry, Kurdish One, and
        // CHANNEL_DOWN steps back. The last assert shows the Persian row's own order is untouched.
        controller.get().onKeyDown(KeyEvent.KEYCODE_CHANNEL_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP));
        assertEquals("Kurdish One", playerTitle(player));
        controller.get().onKeyDown(KeyEvent.KEYCODE_CHANNEL_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN));
        assertEquals("Persian One", playerTitle(player));
        assertEquals("Persian Two", MainFragment.getInstance().getNextTv("1", "101").getTitle());
    }

    @Test
    public void themeCardSetsTheThemeOfTheRowsAndKeepsIt() {
        ActivityController<App> controller = launch(true);

        // Item 4 of the Theme dialog is the light blue and white theme, as the assert below shows.
        // The status bar and the card title colours change with it.
        choose(controller, "Theme", 4);

        assertEquals(ThemeManager.LIGHT_BLUE_WHITE_THEME, MainFragment.getTheme());
        assertEquals(controller.get().getColor(R.color.light_blue_background_color), controller.get().getWindow().getStatusBarColor());
        assertEquals(controller.get().getColor(R.color.light_card_title_text_color), cardTitle(controller, "Persian One").getCurrentTextColor());
        // The theme is checked again after restart, so it must be stored and not only held in
        // memory.
        restart(controller);
        assertEquals(ThemeManager.LIGHT_BLUE_WHITE_THEME, MainFragment.getTheme());
    }

    @Test
    public void nightModeCardTurnsDarkColoursOnAndOff() {
        ActivityController<App> controller = launch(true);

        // Night Mode opens no screen, so click gets a null tag and returns without waiting. A
        // second click turns the mode off and restores the default title colour.
        click(controller, 11, "Night Mode", null);
        assertTrue(MainFragment.isNightModeEnabled());
        assertEquals(controller.get().getColor(R.color.night_mode_card_title_text_color), cardTitle(controller, "Persian One").getCurrentTextColor());

        click(controller, 11, "Night Mode", null);
        assertFalse(MainFragment.isNightModeEnabled());
        assertEquals(controller.get().getColor(R.color.default_card_title_text_color), cardTitle(controller, "Persian One").getCurrentTextColor());
    }

    @Test
    public void languageCardShowsTheCardsInTheChosenLanguage() {
        ActivityController<App> controller = launch(true);

        // The choice is the position of "fa" in Utils.getDisplayLanguageCodes(), so the dialog's
        // items must follow that array's order.
        choose(controller, "Language", Arrays.asList(Utils.getDisplayLanguageCodes()).indexOf("fa"));

        assertEquals("fa", Utils.getAppLanguage());
        assertNotNull(cardTitle(controller, "فارسی یک"));
    }

    @Test
    public void cardSizeCardScalesTheCards() {
        ActivityController<App> controller = launch(true);
        // The image width is read before the change to serve as the base for the scaled width.
        int width = cardImageWidth(controller);

        // Item 3 sets a scale factor of 1.5. The width may differ by up to 2 pixels for rounding;
        // for example, a base of 200 must become 298 to 302.
        choose(controller, "Card Size", 3);

        assertEquals(1.5, MainFragment.getScaleFactor(), 0);
        assertEquals(width * 1.5, cardImageWidth(controller), 2);
    }

    /**
     * Reads every row in adapter order. Each row is cast to ListRow, so a row of any other kind
     * would throw here.
     */
    private static List<String> headers() {
        List<String> headers = new ArrayList<>();
        ObjectAdapter rows = MainFragment.getInstance().getAdapter();
        for (int i = 0; i < rows.size(); i++) headers.add(((ListRow) rows.get(i)).getHeaderItem().getName());
        return headers;
    }

    /**
     * Returns the first channel with this exact title from getAllTv(false). If none matches, it
     * fails with the title as the message, so a misspelt title names itself.
     */
    private static Tv tv(String title) {
        for (Tv tv : RemoteManager.getInstance(App.getActivity()).getLocalData().getAllTv(false)) {
            if (tv.getTitle().equals(title)) return tv;
        }
        throw new AssertionError(title);
    }

    /**
     * Clicks a card of a row as leanback hands a click on; returns the screen with the tag.
     */
    private static Fragment click(ActivityController<App> controller, int rowId, String title, String tag) {
        // The card is matched by title. A later match overwrites an earlier one, and if none
        // matches, a null item is handed to the listener.
        ListRow row = row(rowId);
        BaseModel item = null;
        for (int i = 0; i < row.getAdapter().size(); i++) {
            if (((BaseModel) row.getAdapter().get(i)).getTitle().equals(title)) item = (BaseModel) row.getAdapter().get(i);
        }
        // Only the item and the row are passed; the view holders are null, as the listener here
        // needs just these two.
        MainFragment.getInstance().getOnItemViewClickedListener().onItemClicked(null, item, null, row);
        // With a null tag the wait ends at once. Otherwise it holds until the fragment with that
        // tag exists and is resumed, for up to ten seconds.
        waitFor(() -> tag == null || controller.get().getSupportFragmentManager().findFragmentByTag(tag) != null
                && controller.get().getSupportFragmentManager().findFragmentByTag(tag).isResumed(), 10000);
        return tag == null ? null : controller.get().getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Opens a settings card in row 11, checks that its dialog shows, clicks the item at the given
     * index and waits up to five seconds for the dialog to close.
     */
    private static void choose(ActivityController<App> controller, String setting, int choice) {
        click(controller, 11, setting, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        shadowOf(dialog).clickOnItem(choice);
        waitFor(() -> !dialog.isShowing(), 5000);
    }

    private static String playerTitle(Fragment player) {
        return ((TextView) player.getView().findViewById(R.id.playerViewTitle)).getText().toString();
    }

    /**
     * Waits up to five seconds for the card to be shown, then searches again to return it.
     */
    private static View card(ActivityController<App> controller, String title) {
        waitFor(() -> find(controller.get().getWindow().getDecorView(), CustomImageCardView2.class, title) != null, 5000);
        return find(controller.get().getWindow().getDecorView(), CustomImageCardView2.class, title);
    }

    private static TextView cardTitle(ActivityController<App> controller, String title) {
        return card(controller, title).findViewById(R.id.textTitle);
    }

    private static int cardImageWidth(ActivityController<App> controller) {
        return card(controller, "Persian One").findViewById(R.id.imageView).getLayoutParams().width;
    }

    /**
     * The shown view of that class whose text, or whose card title, is the given one.
     */
    private static View find(View view, Class<? extends View> type, String text) {
        // A view matches when it has the class and is shown. Its label is the view itself for a
        // TextView, or else its textTitle child. contentEquals compares the text as a
        // CharSequence, so styled text still matches.
        if (type.isInstance(view) && view.isShown()) {
            TextView label = view instanceof TextView ? (TextView) view : view.findViewById(R.id.textTitle);
            if (label != null && text.contentEquals(label.getText())) return view;
        }
        // The search is depth first in child order, so the first match in that order is returned.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The activity is torn down before the singletons are removed. The fresh launch then builds
     * new instances that must read their state back from storage.
     */
    private static void restart(ActivityController<App> controller) {
        controller.pause().stop().destroy();
        MainFragment.removeInstance();
        RemoteManager.removeInstance();
        launch(true);
    }
}
