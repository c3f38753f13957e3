package com.aldeto.androidtv.interfaces;

/**
 * A fragment that handles the back key itself. Returns true when it consumed the press.
 */
public interface IOnBackPressed {
    boolean onBackPressed();
}
