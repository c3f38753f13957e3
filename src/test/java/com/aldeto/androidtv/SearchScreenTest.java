package com.aldeto.androidtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.SearchEditText;

import com.aldeto.androidtv.fragment.MainFragment;
import com.aldeto.androidtv.fragment.PlayerFragment;
import com.aldeto.androidtv.fragment.SearchFragment;
import com.aldeto.androidtv.model.LocalData;
import com.aldeto.androidtv.model.Tv;
import com.aldeto.androidtv.remote.RemoteManager;
import com.aldeto.androidtv.util.ThemeManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * Search as the user reaches it: the voice-search extra at launch, typed text, the submit codes
 * and a click on a result.
 */
public class SearchScreenTest extends AppTestBase {

    @After
    public void tearDown() {
        MainFragment.setGeoUnlocked(false);
        MainFragment.setLocalNetwork(false);
    }

    @Test
    public void queryExtraTypedTextAndCodesListGeoValidChannelsAndAResultPlays() {
        ActivityController<App> controller = launch(true, "English");
        // App opens the search 400 ms after the start.
        waitFor(() -> search(controller) != null, 5000);
        SearchFragment search = search(controller);
        // The extra is filled in; the channel limited to US-CA;GB is left out in the stand-in's DE.
        waitFor(() -> titles(search).contains("English News Live"), 5000);
        assertFalse(titles(search).contains("English Local"));
        assertEquals("Search results for \"English\"", header(search));

        SearchEditText editor = controller.get().findViewById(R.id.lb_search_text_editor);
        editor.setText("no such channel");
        waitFor(() -> header(search).equals("No results for \"no such channel\""), 5000);
        assertTrue(titles(search).isEmpty());
        RowsSupportFragment rows = (RowsSupportFragment) search.getChildFragmentManager().findFragmentById(R.id.lb_results_frame);
        waitFor(() -> rows.getRowViewHolder(0) != null, 5000);
        TextView headerView = rows.getRowViewHolder(0).getHeaderViewHolder().view.findViewById(R.id.row_header);
        assertEquals(ThemeManager.getHeaderTextColor(), headerView.getCurrentTextColor());
        assertNotEquals(0, Color.alpha(headerView.getCurrentTextColor()));

        submit(editor, "*1122");
        waitFor(MainFragment::getGeoUnlocked, 5000);
        editor.setText("English Local");
        waitFor(() -> titles(search).contains("English Local"), 5000);
        submit(editor, "*1124");
        waitFor(() -> !MainFragment.getGeoUnlocked(), 5000);
        editor.setText("English Loc");
        waitFor(() -> header(search).equals("No results for \"English Loc\""), 5000);

        LocalData data = RemoteManager.getInstance(controller.get()).getLocalData();
        submit(editor, "*1126");
        waitFor(() -> data.getStatsReportUrl().equals("http://stats.local.stub.test/stats"), 5000);
        submit(editor, "*1128");
        waitFor(() -> data.getStatsReportUrl().equals("https://stats.stub.test/stats"), 5000);

        editor.setText("Persian One");
        // Whole-query matches come first.
        waitFor(() -> titles(search).indexOf("Persian One") == 0, 5000);
        waitFor(() -> rows.getRowViewHolder(0) != null && card(rows) != null, 5000);
        card(rows).getViewHolder().view.performClick();
        waitFor(() -> PlayerFragment.getInstance() != null && PlayerFragment.getInstance().isResumed(), 5000);
        assertEquals("101", PlayerFragment.getInstance().getArguments().getString("channel_id"));
    }

    /**
     * Backing out while the worker's results wait on the main thread drops them.
     */
    @Test
    public void leavingSearchBeforeItsResultsArriveDropsThem() throws Exception {
        ActivityController<App> controller = launch(true);
        MainFragment.getInstance().startSearchActivity(null);
        controller.get().getSupportFragmentManager().executePendingTransactions();
        SearchEditText editor = controller.get().findViewById(R.id.lb_search_text_editor);
        editor.setText("Persian");
        ShadowLooper.idleMainLooper();
        Thread.sleep(1000);

        controller.get().onBackPressed();
        ShadowLooper.idleMainLooper();

        assertNull(search(controller));
    }

    private static ItemBridgeAdapter.ViewHolder card(RowsSupportFragment rows) {
        return (ItemBridgeAdapter.ViewHolder) ((ListRowPresenter.ViewHolder) rows.getRowViewHolder(0)).getGridView()
                .findViewHolderForAdapterPosition(0);
    }


    private static void submit(SearchEditText editor, String text) {
        editor.setText(text);
        editor.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static String header(SearchFragment search) {
        ObjectAdapter results = search.getResultsAdapter();
        return results.size() > 0 ? ((ListRow) results.get(0)).getHeaderItem().getName() : "";
    }

    private static List<String> titles(SearchFragment search) {
        List<String> titles = new ArrayList<>();
        ObjectAdapter results = search.getResultsAdapter();
        if (results.size() > 0) {
            ObjectAdapter row = ((ListRow) results.get(0)).getAdapter();
            for (int i = 0; i < row.size(); i++) {
                titles.add(((Tv) row.get(i)).getTitle());
            }
        }
        return titles;
    }
}
