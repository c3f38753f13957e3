/*
 * Robolectric tests of the setting screens that MainFragment opens from cards in its rows: the
 * "Show All" grid, sort, hide, edit favourites, add channels and the parental lock. Each test
 * launches the app and opens a screen by handing a row's card to MainFragment.handleItemClicked.
 * It then acts through that screen's views, dialogs or key events. It checks the main rows through
 * titles(rowId), and checks that a change is stored by relaunching. The helpers wait for a
 * RecyclerView's view holder before touching its view, because holders only exist once a position
 * is laid out. Network checks compare only the sServer requests made after a count the test saved
 * beforehand.
 */
package com.aldeto.androidtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.aldeto.androidtv.fragment.MainFragment;
import com.aldeto.androidtv.fragment.PlayerFragment;
import com.aldeto.androidtv.model.BaseModel;
import com.aldeto.androidtv.model.LocalData;
import com.aldeto.androidtv.model.Tv;
import com.aldeto.androidtv.presenter.CardAdapterGridView;
import com.aldeto.androidtv.remote.RemoteManager;
import com.aldeto.androidtv.util.Utils;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/**
 * The screens MainFragment opens from the setting cards its rows hold, each used as the user
 * uses it.
 */
public class ScreensTest extends AppTestBase {

    /**
     * Row id of the Persian channels, used with open, titles and longPress.
     */
    private static final int PERSIAN = 1;

    @Test
    public void gridShowsTheRowExpandsPlaysAndLongPressOpensParentalControl() {
        launch(true);
        // Eight more channels make the Persian row long enough to end in "Show All".
        LocalData data = RemoteManager.getInstance(RuntimeEnvironment.getApplication()).getLocalData();
        Gson gson = new Gson();
        for (int i = 0; i < 8; i++) {
            // A JSON round trip through Gson gives an independent copy of the first Persian
            // channel, so changing its id and title leaves the original alone. The copies get ids
            // 110 to 117 and titles "Extra 0" to "Extra 7".
            Tv tv = gson.fromJson(gson.toJson(data.getPersianTv().get(0)), Tv.class);
            tv.setId(110 + i);
            tv.setTitle("Extra " + i);
            data.getPersianTv().add(tv);
        }
        // Handing the changed data back makes MainFragment rebuild its rows with the extra
        // channels.
        MainFragment.getInstance().notifyOnLocalDataAvailable(data);
        // Position 10 of the Persian row is the "Show All" card.
        assertEquals("Show All", titles(PERSIAN).get(10));

        open(PERSIAN, "Show All");
        RecyclerView grid = list(App.GRID_FRAGMENT_TAG);
        assertEquals(row(PERSIAN).getHeaderItem().getName(),
                ((TextView) screen(App.GRID_FRAGMENT_TAG).getView().findViewById(R.id.title_text)).getText().toString());
        // The grid opens with 11 items.
        assertEquals(11, grid.getAdapter().getItemCount());
        // Clicking the grid's last item swaps its list for the whole row that getRowItems(PERSIAN,
        // true) returns.
        item(grid, 10).performClick();
        List<BaseModel> all = MainFragment.getInstance().getRowItems(PERSIAN, true);
        assertEquals(all, ((CardAdapterGridView) grid.getAdapter()).getBaseModelList());

        // The last of all items is the last copy added, "Extra 7". Its long press opens the dialog
        // titled with the channel.
        item(grid, all.size() - 1).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Extra 7", shadowOf(dialog).getTitle().toString());
        dialog.dismiss();

        // Position 1 plays channel 102, and the player is told it came from row "1".
        item(grid, 1).performClick();
        waitFor(() -> PlayerFragment.getInstance() != null && PlayerFragment.getInstance().isResumed(), 5000);
        assertEquals("102", PlayerFragment.getInstance().getArguments().getString("channel_id"));
        assertEquals("1", PlayerFragment.getInstance().getArguments().getString("presenter_row_id"));
    }

    @Test
    public void sortTogglesDragModeAndTheDpadMovesTheCardForGood() {
        ActivityController<App> controller = launch(true);
        open(PERSIAN, "Sort Channels");
        RecyclerView list = list(App.SORT_LIST_CHANNELS_FRAGMENT_TAG);

        // Before any card is picked, the activity does not handle a right key.
        assertFalse(key(controller, KeyEvent.KEYCODE_DPAD_RIGHT));
        View card = item(list, 0);
        card.requestFocus();
        // A click on the focused card puts it in drag mode, shown as a blue background.
        card.performClick();
        assertEquals(Color.parseColor("#36A9FC"), ((ColorDrawable) card.getBackground()).getColor());
        // The blue shows as a frame around the card's image and info.
        assertTrue(((ViewGroup) card).getChildAt(0).getLeft() > 0);
        // Each handled right key moves the card one place. Two keys take Persian One from position
        // 0 to 2, and the main row changes at once.
        assertTrue(key(controller, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(key(controller, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(Arrays.asList("Persian Two", "Persian Global", "Persian One"), titles(PERSIAN).subList(0, 3));
        // A click on the moved card, now at position 2, ends drag mode. Its background turns
        // transparent and the right key is no longer handled.
        item(list, 2).performClick();
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) item(list, 2).getBackground()).getColor());
        assertFalse(key(controller, KeyEvent.KEYCODE_DPAD_RIGHT));

        // Relaunching shows the new order was stored, not just shown.
        restart(controller);
        assertEquals(Arrays.asList("Persian Two", "Persian Global", "Persian One"), titles(PERSIAN).subList(0, 3));
    }

    /**
     * The Kurdish app language lays the list out right to left: right moves a card towards the
     * start.
     */
    @Test
    public void sortMirrorsTheDpadRightToLeft() {
        // Saved before launch so the activity starts in that language.
        Utils.saveToInternalStorage(RuntimeEnvironment.getApplication(), "app_language", "ku");
        ActivityController<App> controller = launch(true);
        open(PERSIAN, "Sort Channels");
        RecyclerView list = list(App.SORT_LIST_CHANNELS_FRAGMENT_TAG);
        // The card at position 1 is put in drag mode. In right-to-left order, right moves it to
        // position 0.
        View card = item(list, 1);
        card.requestFocus();
        card.performClick();

        assertTrue(key(controller, KeyEvent.KEYCODE_DPAD_RIGHT));

        assertEquals(Arrays.asList("Persian Two", "Persian One"), titles(PERSIAN).subList(0, 2));
    }

    @Test
    public void hideGreysTheCardAndTheRowDropsItUntilASecondClick() {
        launch(true);
        open(PERSIAN, "Hide Channels");
        RecyclerView list = list(App.HIDE_LIST_CHANNELS_FRAGMENT_TAG);

        // One click greys the card's image and drops the channel from the main row. A second click
        // brings it back.
        item(list, 1).performClick();
        assertEquals(Color.parseColor("#7f7f7f"), ((ColorDrawable) item(list, 1).findViewById(R.id.imageView).getBackground()).getColor());
        assertFalse(titles(PERSIAN).contains("Persian Two"));

        item(list, 1).performClick();
        assertTrue(titles(PERSIAN).contains("Persian Two"));
    }

    @Test
    public void editFavoritesStarsAChannelIntoTheFavouritesRowAndRemovesIt() {
        launch(true);
        // Row 0 is the favourites row, which starts without Persian Two.
        assertFalse(titles(0).contains("Persian Two"));
        open(0, "Edit Favorites");
        Fragment screen = screen(App.EDIT_FAVORITES_FRAGMENT_TAG);
        VerticalGridView grid = screen.getView().findViewById(R.id.browse_grid);
        // The card's position is found from the screen's adapter. The wait below then lets the
        // grid bind it.
        int position = indexOf(((VerticalGridSupportFragment) screen).getAdapter(), "Persian Two");
        waitFor(() -> grid.findViewHolderForAdapterPosition(position) != null, 5000);
        ImageCardView card = (ImageCardView) ((ItemBridgeAdapter.ViewHolder) grid.findViewHolderForAdapterPosition(position)).getViewHolder().view;

        // A click adds a badge and puts the channel in the favourites row. A second click takes
        // both away.
        card.performClick();
        assertNotNull(card.getBadgeImage());
        assertTrue(titles(0).contains("Persian Two"));

        card.performClick();
        assertNull(card.getBadgeImage());
        assertFalse(titles(0).contains("Persian Two"));
    }

    @Test
    public void addChannelsGuideEditCancelAndEmptySlot() {
        ActivityController<App> controller = launch(true);
        // Row 8 holds the user's own channel slots.
        open(8, "Add Channels");
        // The screen is made again when the system creates the activity anew.
        controller.recreate();
        // Waits until the recreated activity has a new add-channels screen with a view.
        waitFor(() -> screen(App.ADD_CHANNELS_FRAGMENT_TAG) != null && screen(App.ADD_CHANNELS_FRAGMENT_TAG).getView() != null, 5000);
        Fragment screen = screen(App.ADD_CHANNELS_FRAGMENT_TAG);
        VerticalGridView grid = screen.getView().findViewById(R.id.browse_grid);
        // Waits until slot 3 is bound, so slots 0 to 3 can be clicked.
        waitFor(() -> grid.findViewHolderForAdapterPosition(3) != null, 5000);

        // Slot 0 opens the guide dialog instead of an edit dialog.
        card(grid, 0).performClick();
        assertEquals(controller.get().getString(R.string.guide_user_channel_dialog_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Only slot 1 ends up in the row. Slot 2 is cancelled, and slot 3 is saved with an empty
        // URL but is not listed.
        edit(grid, 1, DialogInterface.BUTTON_POSITIVE, "My News", "Mine", "cdn.stub.test/hls/mine/index.m3u8", "https://img.stub.test/logos/105.png");
        edit(grid, 2, DialogInterface.BUTTON_NEGATIVE, "Cancelled", "", "cdn.stub.test/hls/kurdish1/index.m3u8", "");
        edit(grid, 3, DialogInterface.BUTTON_POSITIVE, "No Url", "", "", "");
        controller.get().onBackPressed();
        waitFor(() -> MainFragment.getInstance().isResumed(), 5000);

        assertEquals(Arrays.asList("My News"), titles(8).subList(0, 1));
        assertFalse(titles(8).contains("Cancelled") || titles(8).contains("No Url"));
        restart(controller);
        assertEquals(Arrays.asList("My News"), titles(8).subList(0, 1));
        assertFalse(titles(8).contains("Cancelled") || titles(8).contains("No Url"));
        // The channel saved from slot 1 is stored under id "801".
        Tv mine = RemoteManager.getInstance(app()).getLocalData().getTv("801");
        assertEquals(Arrays.asList("Mine", "https://cdn.stub.test/hls/mine/index.m3u8", "https://img.stub.test/logos/105.png", ""),
                Arrays.asList(mine.getDescription(), mine.getUrl(), mine.getRemoteThumbnail(), mine.getServerName()));

        // Only requests made after this count are checked, so opening the channel must fetch the
        // saved URL.
        int seen = sServer.getRequests().size();
        open(8, "My News");
        waitForRequest("https://cdn.stub.test/hls/mine/index.m3u8", seen);
    }

    @Test
    public void parentalControlLocksAChannelAgainstPlayingUntilUnlocked() {
        launch(true);
        int seen = sServer.getRequests().size();
        // Item 0 of the long-press menu toggles the lock on Persian One.
        longPress(PERSIAN, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        open(PERSIAN, "Persian One");
        // A locked channel shows the restricted toast, closes the player and never fetches its
        // stream.
        waitFor(() -> app().getString(R.string.parental_control_restricted_message).equals(ShadowToast.getTextOfLatestToast()), 5000);
        waitFor(() -> PlayerFragment.getInstance() == null && MainFragment.getInstance().isResumed(), 5000);
        assertFalse(requested("https://cdn.stub.test/hls/persian1/master.m3u8", seen));

        // Toggling the lock again lets the same channel play.
        longPress(PERSIAN, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        open(PERSIAN, "Persian One");
        waitForRequest("https://cdn.stub.test/hls/persian1/master.m3u8", seen);
    }

    // --- helpers: the main rows, the screens and their cards ---

    private static App app() {
        return (App) App.getActivity();
    }

    /**
     * Linear search for the first item with that title. If none matches, the AssertionError fails
     * the test with the missing title.
     */
    private static int indexOf(ObjectAdapter items, String title) {
        for (int i = 0; i < items.size(); i++) {
            if (((BaseModel) items.get(i)).getTitle().equals(title)) return i;
        }
        throw new AssertionError("no card " + title);
    }

    /**
     * Clicks the card of the row as its click listener hands it on.
     */
    private static void open(int rowId, String title) {
        ListRow row = row(rowId);
        MainFragment.getInstance().handleItemClicked((BaseModel) row.getAdapter().get(indexOf(row.getAdapter(), title)), row, String.valueOf(rowId));
        // Runs the screen's pending transaction, so screen(tag) finds it right after open returns.
        app().getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Finds the adapter position of the row with this id, selects it so its row view holder is
     * made, then long-presses the card at the given position once it is bound.
     */
    private static void longPress(int rowId, int position) {
        ObjectAdapter rows = MainFragment.getInstance().getAdapter();
        int rowPosition = 0;
        while (((ListRow) rows.get(rowPosition)).getId() != rowId) rowPosition++;
        final int index = rowPosition;
        MainFragment.getInstance().setSelectedPosition(index, false);
        waitFor(() -> MainFragment.getInstance().getRowsSupportFragment().getRowViewHolder(index) != null, 5000);
        RecyclerView grid = ((ListRowPresenter.ViewHolder) MainFragment.getInstance().getRowsSupportFragment().getRowViewHolder(index)).getGridView();
        waitFor(() -> grid.findViewHolderForAdapterPosition(position) != null, 5000);
        ((ItemBridgeAdapter.ViewHolder) grid.findViewHolderForAdapterPosition(position)).getViewHolder().view.performLongClick();
        // The dialog's list shows the stored lock once laid out.
        ShadowLooper.idleMainLooper();
    }

    private static Fragment screen(String tag) {
        return app().getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Returns the screen's list once its first item is bound.
     */
    private static RecyclerView list(String tag) {
        RecyclerView list = screen(tag).getView().findViewById(R.id.recyclerView);
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null, 5000);
        return list;
    }

    /**
     * Scrolls first, because a position off screen has no view holder until it is laid out.
     */
    private static View item(RecyclerView list, int position) {
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Does not wait: the caller must already have waited for the position to be bound.
     */
    private static View card(VerticalGridView grid, int position) {
        return ((ItemBridgeAdapter.ViewHolder) grid.findViewHolderForAdapterPosition(position)).getViewHolder().view;
    }

    /**
     * True only when the activity handles the key.
     */
    private static boolean key(ActivityController<App> controller, int keyCode) {
        return controller.get().onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    /**
     * Opens the edit dialog of the slot, fills in title, description, URL and thumbnail, and
     * presses the button.
     */
    private static void edit(VerticalGridView grid, int position, int button, String... values) {
        // The dialog's view is a LinearLayout whose children are EditTexts in the order title,
        // description, URL, thumbnail. Fewer values leave the later fields untouched.
        card(grid, position).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
        for (int i = 0; i < values.length; i++) {
            ((EditText) fields.getChildAt(i)).setText(values[i]);
        }
        dialog.getButton(button).performClick();
        // Runs the work the button posted to the main looper before the caller checks the result.
        ShadowLooper.idleMainLooper();
    }

    private static boolean requested(String url, int since) {
        List<String> requests = sServer.getRequests();
        // The server logs requests as "GET " plus the URL. Only entries from index since onward
        // are searched.
        return requests.subList(since, requests.size()).contains("GET " + url);
    }

    private static void waitForRequest(String url, int since) {
        waitFor(() -> requested(url, since), 10000);
    }

    /**
     * Tears the activity down fully, then launches anew, so only stored state survives.
     */
    private static void restart(ActivityController<App> controller) {
        controller.pause().stop().destroy();
        launch(true);
    }
}
