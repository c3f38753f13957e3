package com.aldeto.androidtv.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.core.os.ConfigurationCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.aldeto.androidtv.App;
import com.aldeto.androidtv.BuildConfig;
import com.aldeto.androidtv.model.Tv;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by every screen: the main activity, internal storage, dates, M3U lists,
 * images, dialogs and system bars.
 */
public class Utils {
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final Pattern M3U_ATTRIBUTE = Pattern.compile("([\\w-]+)=\"([^\"]*)\"");

    /**
     * App sets its instance in its constructor, so this is reachable before any of its fragments
     * or ThemeManager's tables exist. Null until the first App is made.
     */
    public static Activity getMainActivity() {
        return App.getActivity();
    }

    public static Context getMainContext() {
        return App.getActivity();
    }

    /**
     * True on a leanback (TV) device, and when no main activity is there to ask.
     */
    public static boolean isDirectToTV() {
        Context context = getMainContext();
        return context == null || isDirectToTV(context);
    }

    public static boolean isDirectToTV(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    public static int getAppVersionCode() {
        return BuildConfig.VERSION_CODE;
    }

    /**
     * The device's language, which the app language does not change.
     */
    public static String getPhoneLanguage() {
        return ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();
    }

    /**
     * The device's country as an ISO code, e.g. "AF"; "" when the locale names none.
     */
    public static String getCountry() {
        return ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getCountry();
    }

    /**
     * The language the app's resources are set to, e.g. "ku"; the phone language until the app
     * sets its own.
     */
    public static String getAppLanguage() {
        Context context = getMainContext();
        if (context == null) return getPhoneLanguage();
        return ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0).getLanguage();
    }

    /**
     * The languages the app can be shown in; search also matches names in each of them.
     */
    public static String[] getDisplayLanguageCodes() {
        return new String[]{"en", "fa", "ku", "ar", "tr"};
    }

    /**
     * The name of a language code in the display language, e.g. ("en", "fr") gives "anglais".
     */
    public static String getLanguageName(String languageCode, String displayLanguageCode) {
        return new Locale(languageCode).getDisplayLanguage(new Locale(displayLanguageCode));
    }

    public static String getCountryName(String countryCode, String displayLanguageCode) {
        return new Locale("", countryCode).getDisplayCountry(new Locale(displayLanguageCode));
    }

    /**
     * The flag of the first country in a code list such as "US-CA;GB"; "" when it is no two-letter
     * country.
     */
    public static String getFlagEmoji(String countryCode) {
        String country = countryCode.split(";")[0].split("-")[0].toUpperCase(Locale.ROOT);
        if (!country.matches("[A-Z]{2}")) return "";
        return new String(Character.toChars(0x1F1E6 + country.charAt(0) - 'A'))
                + new String(Character.toChars(0x1F1E6 + country.charAt(1) - 'A'));
    }

    /**
     * Returns null when nothing is stored under the key or it cannot be read.
     */
    public static synchronized String loadFromInternalStorage(Context context, String key) {
        File file = new File(context.getFilesDir(), key);
        if (!file.exists()) return null;
        try {
            return inputStreamToString(new FileInputStream(file));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static synchronized void saveToInternalStorage(Context context, String key, String value) {
        try (FileOutputStream outputStream = new FileOutputStream(new File(context.getFilesDir(), key))) {
            outputStream.write((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no main context exists, nothing is stored, or the JSON does not parse.
     */
    public static ConcurrentHashMap<String, String> loadMapFromInternalStorage(String key) {
        Context context = getMainContext();
        String json = context != null ? loadFromInternalStorage(context, key) : null;
        if (json == null) return null;
        try {
            return new Gson().fromJson(json, new TypeToken<ConcurrentHashMap<String, String>>() {}.getType());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the map as JSON on a background thread; nothing is written without a main context.
     */
    public static void asyncSaveMapToInternalStorage(final String key, final Map<String, String> map) {
        final Context context = getMainContext();
        if (context == null) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                saveToInternalStorage(context, key, new Gson().toJson(map));
            }
        }, "save-map-thread").start();
    }

    /**
     * Reads the whole stream as UTF-8 and closes it; "" on failure.
     */
    public static String inputStreamToString(InputStream inputStream) {
        try (InputStream in = inputStream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * "" when the date cannot be formatted.
     */
    public static String dateTimeToString(Date date) {
        try {
            return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).format(date);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Null when the text is missing or does not match the pattern.
     */
    public static Date dateTimeFromString(String dateTime) {
        try {
            return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).parse(dateTime);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * For file names: "2024-01-31_20-15-00".
     */
    public static String dateTimeToStringNoSpace(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(date);
    }

    /**
     * True once minutes plus seconds have passed since the date; a missing date counts as
     * expired.
     */
    public static boolean isDateTimeExpired(Date date, long minutes, long seconds) {
        if (date == null) return true;
        return new Date().getTime() - date.getTime() >= (minutes * 60 + seconds) * 1000;
    }

    public static boolean isDateTimeExpired(String dateTime, int minutes, int seconds) {
        return isDateTimeExpired(dateTimeFromString(dateTime), minutes, seconds);
    }

    /**
     * Reads "#EXTINF" entries, each followed by its URL line, into at most max channels. The title
     * follows the attributes and a comma; tvg-logo, tvg-country and tvg-language fill the
     * image and the codes, which fall back to the given defaults. The description is the category:
     * the given category when set, else group-title, else defaultCategory. An entry without a title
     * or URL is skipped. Ids come from the title and URL, so they stay the same between fetches.
     */
    public static List<Tv> parseM3UtoTv(String text, int max, String defaultLanguageCode, String defaultCountryCode, String defaultCategory, String category) {
        List<Tv> channels = new ArrayList<>();
        Tv tv = null;
        for (String line : text.split("\n")) {
            if (channels.size() >= max) break;
            line = line.trim();
            if (line.startsWith("#EXTINF")) {
                tv = null;
                // The title starts after the first comma outside the quoted attribute values.
                int comma = -1;
                boolean quoted = false;
                for (int i = 0; i < line.length() && comma < 0; i++) {
                    if (line.charAt(i) == '"') quoted = !quoted;
                    else if (line.charAt(i) == ',' && !quoted) comma = i;
                }
                String title = comma < 0 ? "" : line.substring(comma + 1).trim();
                if (title.isEmpty()) continue;
                Map<String, String> attributes = new HashMap<>();
                Matcher matcher = M3U_ATTRIBUTE.matcher(line.substring(0, comma));
                while (matcher.find()) {
                    attributes.put(matcher.group(1).toLowerCase(Locale.ROOT), matcher.group(2).trim());
                }
                tv = new Tv();
                tv.setTitle(title);
                String group = attributes.get("group-title");
                tv.setDescription(category != null ? category : (group != null && !group.isEmpty() ? group : defaultCategory));
                String logo = attributes.get("tvg-logo");
                if (logo != null && !logo.isEmpty()) {
                    tv.setRemoteThumbnail(logo);
                    tv.setPreferredImageResource("remote");
                }
                String country = attributes.get("tvg-country");
                tv.setCountryCode(country != null && !country.isEmpty() ? country : defaultCountryCode);
                String language = attributes.get("tvg-language");
                tv.setLanguageCode(language != null && !language.isEmpty() ? language : defaultLanguageCode);
            } else if (tv != null && !line.isEmpty() && !line.startsWith("#")) {
                tv.setUrl(line);
                tv.setServerName("");
                tv.setId((tv.getTitle() + line).hashCode());
                channels.add(tv);
                tv = null;
            }
        }
        return channels;
    }

    /**
     * The drawable of that name; 0 when there is none.
     */
    public static int getImageResourceIdentifier(String name) {
        Context context = getMainContext();
        if (context == null || name == null || name.isEmpty()) return 0;
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static Drawable getImageDrawable(int resourceId) {
        return ContextCompat.getDrawable(getMainContext(), resourceId);
    }

    public static int convertDpToPixel(double dp) {
        return (int) Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public static int getDisplayWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    private static Resources getResources() {
        Context context = getMainContext();
        return context != null ? context.getResources() : Resources.getSystem();
    }

    public static boolean isOrientationPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static int getStatusBarHeight(Context context) {
        return getSystemDimension(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        return getSystemDimension(context, "navigation_bar_height");
    }

    private static int getSystemDimension(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * Shows the dialog sized to about lines rows of 56 dp and chars characters of 12 dp, within
     * the screen. Without dimBehind what is behind stays undimmed, e.g. the video.
     */
    public static void showAlertDialog(AlertDialog dialog, double lines, int chars, int gravity, boolean dimBehind) {
        dialog.show();
        Window window = dialog.getWindow();
        if (window == null) return;
        Resources resources = getResources();
        int width = (int) Math.min(resources.getDisplayMetrics().widthPixels * 0.9, convertDpToPixel(chars * 12 + 48));
        int height = (int) Math.min(resources.getDisplayMetrics().heightPixels * 0.9, convertDpToPixel(lines * 56));
        window.setLayout(width, height);
        window.setGravity(gravity);
        if (!dimBehind) window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    public static void dismissAlertDialog(DialogInterface dialog) {
        dialog.dismiss();
    }

    /**
     * Dismisses after delayMs, so the chosen item shows as checked first.
     */
    public static void dismissAlertDialog(final DialogInterface dialog, int delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }, delayMs);
    }

    public static void setStatusBarColor(int color, int visibility) {
        setStatusBarColor(color, visibility, getMainActivity());
    }

    /**
     * visibility holds View.SYSTEM_UI_FLAG_* values for the whole window.
     */
    public static void setStatusBarColor(int color, int visibility, Activity activity) {
        if (activity == null) return;
        activity.getWindow().setStatusBarColor(color);
        activity.getWindow().getDecorView().setSystemUiVisibility(visibility);
    }

    public static void setNavigationBarColor(int color) {
        setNavigationBarColor(color, getMainActivity());
    }

    public static void setNavigationBarColor(int color, Activity activity) {
        if (activity == null) return;
        activity.getWindow().setNavigationBarColor(color);
    }

    public static void showSystemUi(View view) {
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /**
     * Full screen: status and navigation bars hidden until a swipe from the edge.
     */
    public static void hideSystemUi(View view) {
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
}
