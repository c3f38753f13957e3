package com.aldeto.androidtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.aldeto.androidtv.fragment.MainFragment;
import com.aldeto.androidtv.model.Tv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Which channels the rows, search and recording offer for the current geo locations.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoRulesTest {
    private final Tv mUnlisted = tv(null);
    private final Tv mSubCode = tv("US-CA;GB");
    private final Tv mSecondCode = tv("IR;GB");
    private final Tv mElsewhere = tv("IR");
    private final Tv mElsewhereSubCode = tv("IR-TE");
    private final List<Tv> mAll = Arrays.asList(mUnlisted, mSubCode, mSecondCode, mElsewhere, mElsewhereSubCode);

    @Before
    public void setUp() {
        // No screen to refresh: only the static geo state is used.
        MainFragment.removeInstance();
    }

    @After
    public void tearDown() {
        MainFragment.setGeoUnlocked(false);
        MainFragment.notifyOnGeoLocations(new String[0]);
    }

    /**
     * Locations are the current country, then the ones seen before; a code such as "US-CA"
     * counts for its country.
     */
    @Test
    public void onlyItemsListedForALocationOrUnlistedAreOffered() {
        MainFragment.notifyOnGeoLocations(new String[]{"US", "GB"});

        assertEquals(Arrays.asList(mUnlisted, mSubCode, mSecondCode), MainFragment.getGeoLocationValid(mAll));
        assertTrue(mSubCode.isRecordingAvailableInCurrentGeo(MainFragment.getGeoLocations(), MainFragment.getGeoUnlocked()));
        assertFalse(mElsewhere.isRecordingAvailableInCurrentGeo(MainFragment.getGeoLocations(), MainFragment.getGeoUnlocked()));
    }

    /**
     * Before any location is known only unlisted items are open; an unlocked geo opens all.
     */
    @Test
    public void unknownLocationOpensUnlistedItemsAndUnlockingOpensAll() {
        MainFragment.notifyOnGeoLocations(new String[0]);
        assertEquals(Collections.singletonList(mUnlisted), MainFragment.getGeoLocationValid(mAll));

        MainFragment.setGeoUnlocked(true);

        assertEquals(mAll, MainFragment.getGeoLocationValid(mAll));
        assertTrue(mElsewhere.isRecordingAvailableInCurrentGeo(MainFragment.getGeoLocations(), MainFragment.getGeoUnlocked()));
    }

    private static Tv tv(String countryCode) {
        Tv tv = new Tv();
        tv.setCountryCode(countryCode);
        return tv;
    }
}
