package com.aldeto.androidtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import com.aldeto.androidtv.fragment.MainFragment;
import com.aldeto.androidtv.model.BaseModel;
import com.aldeto.androidtv.model.LocalData;
import com.aldeto.androidtv.remote.RemoteManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * How a row's stored order, hidden items and geo filter work together, and in which order the
 * language rows come.
 */
public class MainRowRulesTest extends AppTestBase {

    @After
    public void tearDown() {
        MainFragment.setGeoUnlocked(false);
    }

    /**
     * English row: News Live, Radio, and Local, which only the US and GB get. Moving a shown item
     * leaves the geo-blocked and the hidden ones where they were; next and previous skip them.
     */
    @Test
    public void movingAShownItemKeepsGeoBlockedAndHiddenItemsInPlace() {
        launch(true);
        MainFragment fragment = MainFragment.getInstance();
        MainFragment.setGeoUnlocked(true);
        List<BaseModel> english = fragment.getRowItems(7, true);
        BaseModel news = english.get(0), radio = english.get(1), local = english.get(2);
        MainFragment.moveItem(local, "7", 2, 0);

        MainFragment.setGeoUnlocked(false);
        MainFragment.moveItem(radio, "7", 1, 0);
        assertNull(fragment.getPreviousTv("7", "702"));
        assertEquals("English News Live", fragment.getNextTv("7", "702").getTitle());
        MainFragment.setGeoUnlocked(true);
        assertEquals(Arrays.asList("English Local", "English Radio", "English News Live"), titles(fragment.getRowItems(7, true)));

        MainFragment.hideItem(local, "7");
        MainFragment.moveItem(news, "7", 1, 0);
        assertNull(fragment.getNextTv("7", "702"));
        MainFragment.unHideItem(local, "7");

        assertEquals(Arrays.asList("English Local", "English News Live", "English Radio", "Grid View", "Sort Channels",
                "Hide Channels"), titles(7));
    }

    /**
     * Once the channels change and the cache is cleared, next, previous and the counts follow
     * the new list.
     */
    @Test
    public void nextPreviousAndCountsFollowTheChannelsOnceTheCacheIsCleared() {
        launch(true);
        LocalData data = RemoteManager.getInstance(RuntimeEnvironment.getApplication()).getLocalData();
        assertEquals(102, data.getNextTv("101").getId());
        int persian = data.getLanguageCountMap().get("fa");
        data.getPersianTv().remove(data.getTv("102"));
        data.clearTvCache();
        assertEquals(103, data.getNextTv("101").getId());
        assertEquals(101, data.getPreviousTv("103").getId());
        assertEquals(persian - 1, (int) data.getLanguageCountMap().get("fa"));
    }

    /**
     * The row of the phone's language comes first, as LocalData orders the channels.
     */
    @Test
    @Config(qualifiers = "tr")
    public void phoneLanguageRowComesFirst() {
        launch(true);

        List<String> headers = new ArrayList<>();
        ObjectAdapter rows = MainFragment.getInstance().getAdapter();
        for (int i = 0; i < 4; i++) headers.add(((ListRow) rows.get(i)).getHeaderItem().getName());
        assertEquals(Arrays.asList("Favorites", "Turkish", "Persian", "IRIB"), headers);
    }
}
