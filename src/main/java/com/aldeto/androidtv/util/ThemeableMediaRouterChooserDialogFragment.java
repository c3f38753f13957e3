/*
 * Builds the cast route chooser dialog with ThemeManager's current cast dialog style, taking the
 * light variant only when the light-blue theme is active.
 */
package com.aldeto.androidtv.util;

import android.content.Context;
import android.os.Bundle;

import androidx.mediarouter.app.MediaRouteChooserDialog;
import androidx.mediarouter.app.MediaRouteChooserDialogFragment;

public class ThemeableMediaRouterChooserDialogFragment extends MediaRouteChooserDialogFragment {

    @Override
    public MediaRouteChooserDialog onCreateChooserDialog(Context context, Bundle savedInstanceState) {
        return new MediaRouteChooserDialog(context, ThemeManager.getCastDialogStyle());
    }
}
