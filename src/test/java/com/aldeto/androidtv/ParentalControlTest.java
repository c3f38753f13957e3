/*
 * Builds the App activity directly with Robolectric and works ParentalControlManager's dialog for
 * item 7 twice. The first pass checks the item and locks it; the second sees it checked and clicks
 * it again to unlock. The looper is idled after each dialog opens, so the dialog is the latest one
 * when it is read.
 */
package com.aldeto.androidtv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.aldeto.androidtv.util.ParentalControlManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * A card's parental control dialog locks its item against playing and unlocks it again.
 */
@RunWith(RobolectricTestRunner.class)
public class ParentalControlTest {

    @Test
    public void dialogLocksTheItemAndUnlocksIt() {
        App app = Robolectric.buildActivity(App.class).setup().get();
        ParentalControlManager manager = ParentalControlManager.getInstance();

        manager.handleParentalControlConfig(7, "News", app);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(dialog.getListView().isItemChecked(0));
        shadowOf(dialog).clickOnItem(0);
        // The 200 ms idle lets the dialog's delayed close run before isShowing is checked.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);

        assertFalse(dialog.isShowing());
        assertFalse(manager.isItemAccessible("7"));
        // "77" stays open, so the lock matches the exact id and not an id that merely starts with
        // it.
        assertTrue(manager.isItemAccessible("77"));

        manager.handleParentalControlConfig(7, "News", app);
        ShadowLooper.idleMainLooper();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The reopened dialog shows the item checked, taken from the lock stored by the first
        // click.
        assertTrue(dialog.getListView().isItemChecked(0));
        shadowOf(dialog).clickOnItem(0);

        assertTrue(manager.isItemAccessible("7"));
    }
}
