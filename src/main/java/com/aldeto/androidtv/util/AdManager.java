/*
 * Declares an empty class with no fields or methods.
 */
package com.aldeto.androidtv.util;

public class AdManager {}
