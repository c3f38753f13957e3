/*
 * Checks whether a host name belongs to a blocked set read from a raw text resource, and builds an
 * empty web response. isAdHost loads the static set through getAdHosts on its first call, then
 * matches the host or any of its parent domains.
 */
package com.aldeto.androidtv.util;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;

import com.aldeto.androidtv.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;

public class AdBlocker {

    /**
     * Null until the first isAdHost call. Once assigned, even to an empty set because no context
     * was available, it is never reloaded.
     */
    private static HashSet<String> adHosts;

    public static boolean isAdHost(String host) {
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        int index;
        if (adHosts == null) {
            adHosts = getAdHosts();
        }

        // Each recursion strips one leading label. For "a.b.com" it checks "a.b.com", then
        // "b.com", then reaches "com", which has no dot and returns false. A dotless name
        // therefore never matches, even if it is listed.
        index = host.indexOf(".");
        return index >= 0 && (adHosts.contains(host) || (index + 1 < host.length() && isAdHost(host.substring(index + 1))));
    }

    public static WebResourceResponse createEmptyResource() {
        return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream("".getBytes()));
    }

    private static HashSet<String> getAdHosts() {
        String line = "";
        HashSet<String> hosts = new HashSet<>();
        Context context = Utils.getMainContext();

        if (context == null) {
            return hosts;
        }

        InputStream inputStream = context.getResources().openRawResource(
                R.raw.addservers);

        BufferedReader reader = new BufferedReader(new InputStreamReader(
                inputStream));
        while (line != null) {
            try {
                line = reader.readLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Each non-empty line becomes one entry. Blank lines are skipped, and duplicates
            // collapse in the set.
            if (line != null && !line.isEmpty()) {
                hosts.add(line);
            }
        }
        try {
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return hosts;
    }
}
