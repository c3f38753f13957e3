/*
 * Builds the cast controller dialog with the theme-dependent style from
 * ThemeManager.getCastDialogStyle(), read fresh each time a dialog is created.
 */
package com.aldeto.androidtv.util;

import android.content.Context;
import android.os.Bundle;

import androidx.mediarouter.app.MediaRouteControllerDialog;
import androidx.mediarouter.app.MediaRouteControllerDialogFragment;

public class ThemeableMediaRouteControllerDialogFragment extends MediaRouteControllerDialogFragment {

    @Override
    public MediaRouteControllerDialog onCreateControllerDialog(Context context, Bundle savedInstanceState) {
        return new MediaRouteControllerDialog(context, ThemeManager.getCastDialogStyle());
    }
}
