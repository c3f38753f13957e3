package com.aldeto.androidtv.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;

import com.aldeto.androidtv.R;
import com.aldeto.androidtv.fragment.MainFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Locks items against playing. The ids of locked items are stored comma-joined in internal
 * storage, so a lock stays after a restart.
 */
public class ParentalControlManager {
    private static final String LOCKED_ITEMS_KEY = "parental_control_locked_items";
    private static ParentalControlManager sInstance;

    public static synchronized ParentalControlManager getInstance() {
        if (sInstance == null) {
            sInstance = new ParentalControlManager();
        }
        return sInstance;
    }

    /**
     * A dialog titled with the item, whose one checkbox locks it when checked and unlocks it when
     * cleared. The choice is stored at once.
     */
    public void handleParentalControlConfig(int id, String title, final Context context) {
        if (MainFragment.getInstance() != null) {
            MainFragment.getInstance().setupLanguageOnResume();
        }
        final String itemId = String.valueOf(id);
        final String label = context.getString(R.string.parental_control_dialog_title);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeManager.getAlertDialogStyle());
        builder.setTitle(title);
        builder.setMultiChoiceItems(new CharSequence[]{label}, new boolean[]{getLockedIds(context).contains(itemId)},
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        List<String> lockedIds = getLockedIds(context);
                        lockedIds.remove(itemId);
                        if (isChecked) lockedIds.add(itemId);
                        Utils.saveToInternalStorage(context, LOCKED_ITEMS_KEY, TextUtils.join(",", lockedIds));
                        Utils.dismissAlertDialog(dialog, 100);
                    }
                });
        Utils.showAlertDialog(builder.create(), 2.5, Math.max(String.valueOf(title).length(), label.length()) + 2, Gravity.CENTER, true);
    }

    /**
     * False for a locked item. Without a main context no lock can be read, and the item is open.
     */
    public boolean isItemAccessible(String id) {
        Context context = Utils.getMainContext();
        return context == null || !getLockedIds(context).contains(id);
    }

    private List<String> getLockedIds(Context context) {
        String stored = Utils.loadFromInternalStorage(context, LOCKED_ITEMS_KEY);
        return stored != null ? new ArrayList<>(Arrays.asList(TextUtils.split(stored, ","))) : new ArrayList<String>();
    }
}
