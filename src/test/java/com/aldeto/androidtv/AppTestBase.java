package com.aldeto.androidtv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import com.aldeto.androidtv.fragment.MainFragment;
import com.aldeto.androidtv.fragment.PlayerFragment;
import com.aldeto.androidtv.fragment.SearchFragment;
import com.aldeto.androidtv.model.BaseModel;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

/**
 * What the job tests share: the stand-in server of stubs/ for the whole run, and App started as
 * its host starts it, in the TV form (leanback feature) or the phone form.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static StubServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        if (sServer == null) {
            sServer = StubServer.start();
        }
    }

    /**
     * Creates, starts and resumes App, with the voice-search extra when query is not null, and
     * waits until the main screen shows its rows.
     */
    protected static ActivityController<App> launch(boolean tv, String query) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, tv);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), App.class);
        if (query != null) {
            intent.putExtra("query", query);
        }
        ActivityController<App> controller = Robolectric.buildActivity(App.class, intent).setup();
        waitFor(() -> MainFragment.getInstance() != null && MainFragment.getInstance().getAdapter() != null
                && MainFragment.getInstance().getAdapter().size() > 0, 10000);
        return controller;
    }

    protected static ActivityController<App> launch(boolean tv) {
        return launch(tv, null);
    }

    /**
     * Clicks the row's card at index as the main screen does and waits until its stream is ready.
     */
    protected static PlayerFragment play(String rowId, int index) {
        BaseModel tv = MainFragment.getInstance().getRowItems(Integer.parseInt(rowId), true).get(index);
        MainFragment.getInstance().handleItemClicked(tv, null, rowId);
        waitFor(() -> PlayerFragment.getInstance() != null && PlayerFragment.getInstance().isStreamPlaying(), 20000);
        return PlayerFragment.getInstance();
    }

    /**
     * Runs the main looper, with its clock kept near real time, until the condition holds, while
     * the app's own threads (network, player) go on.
     */
    protected static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out after " + timeoutMs + " ms");
            }
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * The search screen App has open, or null.
     */
    protected static SearchFragment search(ActivityController<App> controller) {
        return (SearchFragment) controller.get().getSupportFragmentManager().findFragmentByTag(App.SEARCH_FRAGMENT_TAG);
    }

    /**
     * The main screen's row with the id, or null while it is not shown.
     */
    protected static ListRow row(int rowId) {
        ObjectAdapter rows = MainFragment.getInstance().getAdapter();
        for (int i = 0; i < rows.size(); i++) {
            if (((ListRow) rows.get(i)).getId() == rowId) return (ListRow) rows.get(i);
        }
        return null;
    }

    /**
     * The titles of the cards the main screen's row shows, in order.
     */
    protected static List<String> titles(int rowId) {
        ObjectAdapter cards = row(rowId).getAdapter();
        List<BaseModel> items = new ArrayList<>();
        for (int i = 0; i < cards.size(); i++) items.add((BaseModel) cards.get(i));
        return titles(items);
    }

    protected static List<String> titles(List<BaseModel> items) {
        List<String> titles = new ArrayList<>();
        for (BaseModel item : items) titles.add(item.getTitle());
        return titles;
    }
}
