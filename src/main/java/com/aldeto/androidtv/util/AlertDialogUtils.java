/*
 * Shows modal dialogs: a storage-permission prompt, a recording's options menu with its delete
 * confirmation, and a sleep-timer picker. Each method first calls the main fragment's
 * setupLanguageOnResume when that fragment exists. It then builds an AlertDialog in the theme's
 * dialog style and passes it to Utils.showAlertDialog with numeric arguments. Choices are handed
 * on to PermissionsManager, to ParentalControlManager, FileHelper and RemoteManager for
 * recordings, or to PlayerFragment for the timer.
 */
package com.aldeto.androidtv.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.Toast;

import com.aldeto.androidtv.R;
import com.aldeto.androidtv.fragment.MainFragment;
import com.aldeto.androidtv.fragment.PlayerFragment;
import com.aldeto.androidtv.model.BaseModel;
import com.aldeto.androidtv.player.AndroidPlayer;
import com.aldeto.androidtv.remote.RemoteManager;

public class AlertDialogUtils {
    public static void handleDisplayPermissionRequestMessage() {
        if(MainFragment.getInstance() != null) {
            MainFragment.getInstance().setupLanguageOnResume();
        }
        final Context context = Utils.getMainContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeManager.getAlertDialogStyle());
        builder.setTitle(context.getString(R.string.external_storage_access_message_title));
        builder.setMessage(context.getString(R.string.external_storage_access_message_text));
        builder.setPositiveButton(context.getString(R.string.continue_button_title), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The request code is returned with the permission result, which lets that result
                // be matched to this request.
                PermissionsManager.requestPermissionForWriteStorage(AndroidPlayer.WRITE_STORAGE_PERMISSION_REQUEST_CODE);
            }
        });
        // A null listener lets Cancel just close the dialog.
        builder.setNegativeButton(context.getString(R.string.cancel_button_title), null);
        Utils.showAlertDialog(builder.create(), 3.42, 20, Gravity.CENTER, true);
    }

    public static void handleRecordingsLongClick(final BaseModel baseModel, final Context context) {
        if(MainFragment.getInstance() != null) {
            MainFragment.getInstance().setupLanguageOnResume();
        }
        String title = Utils.getMainActivity().getString(R.string.settings_title) + " - " + baseModel.getTitleTranslated();

        final String PARENTAL_CONTROL_RECORDING = context.getString(R.string.parental_control_dialog_title);
        final String DELETE_RECORDING = context.getString(R.string.delete_action_title);
        // Clicks are dispatched by comparing label text, not the index. If both localized labels
        // were equal, the parental-control branch would always win.
        final CharSequence items[] = new CharSequence[]{ PARENTAL_CONTROL_RECORDING, DELETE_RECORDING};

        AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeManager.getAlertDialogStyle());
        builder.setTitle(title);
        // -1 preselects no item.
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String itemClicked = (String) items[which];
                if (itemClicked.equals(PARENTAL_CONTROL_RECORDING)) {
                    ParentalControlManager.getInstance().handleParentalControlConfig(baseModel.getId(), baseModel.getTitleTranslated(), context);
                } else if (itemClicked.equals(DELETE_RECORDING)) {
                    handleDeleteRecording(baseModel, context);
                }
                Utils.dismissAlertDialog(dialog, 100);
            }
        });

        // The third argument is the longer label length plus 2. For example, labels of 17 and 6
        // characters give 19.
        Utils.showAlertDialog(builder.create(),
                2 + 1.5, Math.max(PARENTAL_CONTROL_RECORDING.length(), DELETE_RECORDING.length()) + 2,
                Gravity.CENTER, true);
    }

    private static void handleDeleteRecording(final BaseModel baseModel, final Context context) {
        if(MainFragment.getInstance() != null) {
            MainFragment.getInstance().setupLanguageOnResume();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeManager.getAlertDialogStyle());
        builder.setTitle(context.getString(R.string.confirm_delete_recording_title));
        builder.setMessage(context.getString(R.string.confirm_delete_recording_text));
        builder.setPositiveButton(context.getString(R.string.delet_button_title), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Removes the media entry whose stored path equals the model's URL, then triggers
                // a fresh data fetch through RemoteManager.
                FileHelper.deleteFile(baseModel.getUrl());
                RemoteManager.getInstance(context).fetchData();
            }
        });
        builder.setNegativeButton(context.getString(R.string.cancel_button_title), null);
        Utils.showAlertDialog(builder.create(), 3.32, 20, Gravity.CENTER, true);
    }

    public static void handleSleepTimer(final Context context) {
        if(MainFragment.getInstance() != null) {
            MainFragment.getInstance().setupLanguageOnResume();
        }
        String title = Utils.getMainActivity().getString(R.string.sleep_timer_title);

        // Parallel to SLEEP_TIMER_SECONDS: both hold 12 entries, index i's label must match its
        // seconds, and index 0 means off.
        final CharSequence[] SLEEP_TIMER_TEXT = new CharSequence[]{
          context.getString(R.string.state_off),
          String.format("%d ", 5) + context.getString(R.string.minutes),
          String.format("%d ", 10) + context.getString(R.string.minutes),
          String.format("%d ", 15) + context.getString(R.string.minutes),
          String.format("%d ", 20) + context.getString(R.string.minutes),
          String.format("%d ", 30) + context.getString(R.string.minutes),
          String.format("%d ", 40) + context.getString(R.string.minutes),
          String.format("%d ", 50) + context.getString(R.string.minutes),
          String.format("%d ", 60) + context.getString(R.string.minutes),
          String.format("%d ", 90) + context.getString(R.string.minutes),
          String.format("%d ", 120) + context.getString(R.string.minutes),
          String.format("%d ", 180) + context.getString(R.string.minutes)
        };
        // Seconds per label; for example, index 3 is 15 * 60 = 900.
        final int[] SLEEP_TIMER_SECONDS = new int[]{ 0, 5 * 60, 10 * 60, 15 * 60, 20 * 60, 30 * 60, 40 * 60, 50 * 60, 60 * 60, 90 * 60, 120 * 60, 180 * 60};

        // Stays -1, preselecting nothing, when there is no player fragment or its timer matches no
        // entry. A timer of 900.0 selects index 3.
        int selectedItem = -1;
        PlayerFragment playerFragment = PlayerFragment.getInstance();
        if(playerFragment != null) {
            double sleepTimer = playerFragment.getSleepTimer();
            for(int i = 0; i < SLEEP_TIMER_TEXT.length; i++) {
                // The int is widened to double, so only exact whole-second values match.
                if(SLEEP_TIMER_SECONDS[i] == sleepTimer) {
                    selectedItem = i;
                    break;
                }
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeManager.getAlertDialogStyle());
        builder.setTitle(title);
        builder.setSingleChoiceItems(SLEEP_TIMER_TEXT, selectedItem, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    String timerText = (String) SLEEP_TIMER_TEXT[i];
                    int sleepTimeout = SLEEP_TIMER_SECONDS[i];
                    PlayerFragment playerFragment = PlayerFragment.getInstance();
                    if(playerFragment != null) {
                        // The timer is applied only when a player fragment exists, but the toast
                        // below is shown either way.
                        playerFragment.setSleepTimer(sleepTimeout);
                    }
                    String message;
                    Utils.dismissAlertDialog(dialogInterface, 100);
                    // Zero seconds, the first entry, reports the timer as off; any other choice
                    // reports it as set.
                    if(sleepTimeout == 0) {
                        message = context.getString(R.string.sleep_timer_off);
                    }else {
                        message = context.getString(R.string.sleep_timer_set);
                    }
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
        });

        // Passes the item count plus one (13), then the longer of the off label and the 20-minute
        // label, plus 2.
        Utils.showAlertDialog(builder.create(),
                SLEEP_TIMER_TEXT.length + 1,
                Math.max(SLEEP_TIMER_TEXT[0].length(), SLEEP_TIMER_TEXT[4].length()) + 2,
                Gravity.CENTER, false);
    }
}
