/*
 * Resolves appearance values (colors, drawables, system bar flags, dialog styles and booleans) for
 * whichever theme is active. Each theme owns one position in THEME_OPTIONS, and every THEME_*
 * array holds that theme's value at the same position. findCurrentThemeIndex turns the active
 * theme into that position: Dark+Dark whenever MainFragment reports night mode, otherwise
 * MainFragment's theme. Each getter then reads one array at that position. Colors and drawables
 * are resolved once, when the class initializes, through Utils.getMainActivity(), so that call
 * must return a usable activity before any member here is first touched.
 */
package com.aldeto.androidtv.util;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.aldeto.androidtv.R;
import com.aldeto.androidtv.fragment.MainFragment;

public class ThemeManager {

    /**
     * findThemeIndex matches theme names with exact, case-sensitive String.equals, so a stored
     * name must equal one of these strings character for character.
     */
    public static String DARK_DARK_THEME = "Dark+Dark";
    public static String DARK_BLUE_WHITE_SHADOW_THEME = "Dark_Blue+White+Shadow";
    public static String DARK_BLUE_WHITE_THEME = "Dark_Blue+White";
    public static String GREY_WHITE_THEME = "Grey+White";
    public static String GREY_WHITE_WITH_SHADOW_THEME = "Grey+White+Shadow";
    public static String LIGHT_BLUE_WHITE_THEME = "Light_Blue+White";
    /**
     * This name is not listed in THEME_OPTIONS, so findThemeIndex resolves it to index 0 and it
     * gets the Grey+White+Shadow values.
     */
    public static String LIGHT_WHITE_WHITE_THEME = "Light_White+White";

    /**
     * The order here fixes the index used by every parallel array below: 0 Grey+White+Shadow, 1
     * Grey+White, 2 Dark_Blue+White+Shadow, 3 Dark_Blue+White, 4 Light_Blue+White, 5 Dark+Dark.
     * Each array has exactly six entries. Adding or reordering a theme means changing every array
     * in step; otherwise a getter reads another theme's value or throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String[] THEME_OPTIONS = {GREY_WHITE_WITH_SHADOW_THEME, GREY_WHITE_THEME, DARK_BLUE_WHITE_SHADOW_THEME,
            DARK_BLUE_WHITE_THEME, LIGHT_BLUE_WHITE_THEME, DARK_DARK_THEME};

    /**
     * Shadow and plain variants share every value here and in the other arrays (0 with 1, 2 with
     * 3). They differ only in the two select-effect arrays.
     */
    public static int[] THEME_BACKGROUND_COLOR = {Utils.getMainActivity().getColor(R.color.default_background_color),
            Utils.getMainActivity().getColor(R.color.default_background_color),
            Utils.getMainActivity().getColor(R.color.dark_blue_background_color),
            Utils.getMainActivity().getColor(R.color.dark_blue_background_color),
            Utils.getMainActivity().getColor(R.color.light_blue_background_color),
            Utils.getMainActivity().getColor(R.color.night_mode_background)};

    /**
     * Holds the same color at each index as THEME_BACKGROUND_COLOR, so getBrandColor and
     * getBackgroundColor return equal values for every theme.
     */
    public static int[] THEME_BRAND_COLOR = {Utils.getMainActivity().getColor(R.color.default_background_color),
            Utils.getMainActivity().getColor(R.color.default_background_color),
            Utils.getMainActivity().getColor(R.color.dark_blue_background_color),
            Utils.getMainActivity().getColor(R.color.dark_blue_background_color),
            Utils.getMainActivity().getColor(R.color.light_blue_background_color),
            Utils.getMainActivity().getColor(R.color.night_mode_background)};

    public static int[] THEME_SEARCH_ICON_BACKGROUND_COLOR = {
            Utils.getMainActivity().getColor(R.color.default_background_color),
            Utils.getMainActivity().getColor(R.color.default_background_color),
            Utils.getMainActivity().getColor(R.color.dark_blue_background_color),
            Utils.getMainActivity().getColor(R.color.dark_blue_background_color),
            Utils.getMainActivity().getColor(R.color.light_blue_background_color),
            Utils.getMainActivity().getColor(R.color.night_mode_background)};

    /**
     * Every theme uses the same search icon drawable, so getSearchIconResourceId returns one id
     * whatever the index.
     */
    public static int[] THEME_SEARCH_ICON_RESOURCE_ID = {R.drawable.lb_ic_in_app_search,
            R.drawable.lb_ic_in_app_search, R.drawable.lb_ic_in_app_search, R.drawable.lb_ic_in_app_search,
            R.drawable.lb_ic_in_app_search, R.drawable.lb_ic_in_app_search};

    /**
     * Zero for all six themes; as an ARGB color int, 0 is fully transparent.
     */
    public static int[] THEME_SEARCH_BAR_BACKGROUND_COLOR = {0, 0, 0, 0, 0, 0};

    public static int[] THEME_HEADER_TEXT_COLOR = {Utils.getMainActivity().getColor(R.color.default_header_text_color),
            Utils.getMainActivity().getColor(R.color.default_header_text_color),
            Utils.getMainActivity().getColor(R.color.default_header_text_color),
            Utils.getMainActivity().getColor(R.color.default_header_text_color),
            Utils.getMainActivity().getColor(R.color.light_header_text_color),
            Utils.getMainActivity().getColor(R.color.night_mode_header_text_color)};

    public static int[] THEME_CARD_IMAGE_BACKGROUND_COLOR = {
            Utils.getMainActivity().getColor(R.color.default_card_image_background),
            Utils.getMainActivity().getColor(R.color.default_card_image_background),
            Utils.getMainActivity().getColor(R.color.default_card_image_background),
            Utils.getMainActivity().getColor(R.color.default_card_image_background),
            Utils.getMainActivity().getColor(R.color.default_card_image_background),
            Utils.getMainActivity().getColor(R.color.night_mode_card_image_background)};

    public static int[] THEME_CARD_INFO_BACKGROUND_COLOR = {
            Utils.getMainActivity().getColor(R.color.default_card_info_background),
            Utils.getMainActivity().getColor(R.color.default_card_info_background),
            Utils.getMainActivity().getColor(R.color.default_card_info_background),
            Utils.getMainActivity().getColor(R.color.default_card_info_background),
            Utils.getMainActivity().getColor(R.color.light_card_info_background),
            Utils.getMainActivity().getColor(R.color.night_mode_card_info_background)};

    public static int[] THEME_TITLE_TEXT_COLOR = {
            Utils.getMainActivity().getColor(R.color.default_card_title_text_color),
            Utils.getMainActivity().getColor(R.color.default_card_title_text_color),
            Utils.getMainActivity().getColor(R.color.default_card_title_text_color),
            Utils.getMainActivity().getColor(R.color.default_card_title_text_color),
            Utils.getMainActivity().getColor(R.color.light_card_title_text_color),
            Utils.getMainActivity().getColor(R.color.night_mode_card_title_text_color)};

    public static int[] THEME_CONTENT_TEXT_COLOR = {
            Utils.getMainActivity().getColor(R.color.default_card_content_text_color),
            Utils.getMainActivity().getColor(R.color.default_card_content_text_color),
            Utils.getMainActivity().getColor(R.color.default_card_content_text_color),
            Utils.getMainActivity().getColor(R.color.default_card_content_text_color),
            Utils.getMainActivity().getColor(R.color.light_card_content_text_color),
            Utils.getMainActivity().getColor(R.color.night_mode_card_content_text_color)};

    public static int[] THEME_STATUS_BAR_COLOR = {Utils.getMainActivity().getColor(R.color.default_background_color),
            Utils.getMainActivity().getColor(R.color.default_background_color),
            Utils.getMainActivity().getColor(R.color.dark_blue_background_color),
            Utils.getMainActivity().getColor(R.color.dark_blue_background_color),
            Utils.getMainActivity().getColor(R.color.light_blue_background_color),
            Utils.getMainActivity().getColor(R.color.night_mode_background)};

    /**
     * Every theme requests SYSTEM_UI_FLAG_IMMERSIVE, so getStatusBarVisibility does not vary with
     * the theme.
     */
    public static int[] THEME_STATUS_BAR_VISIBILITY = {View.SYSTEM_UI_FLAG_IMMERSIVE,
            View.SYSTEM_UI_FLAG_IMMERSIVE,
            View.SYSTEM_UI_FLAG_IMMERSIVE,
            View.SYSTEM_UI_FLAG_IMMERSIVE,
            View.SYSTEM_UI_FLAG_IMMERSIVE,
            View.SYSTEM_UI_FLAG_IMMERSIVE};

    /**
     * Matches THEME_STATUS_BAR_COLOR except at index 4, where the light-blue theme uses its own
     * navigation bar color.
     */
    public static int[] THEME_NAVIGATION_BAR_COLOR = {
            Utils.getMainActivity().getColor(R.color.default_background_color),
            Utils.getMainActivity().getColor(R.color.default_background_color),
            Utils.getMainActivity().getColor(R.color.dark_blue_background_color),
            Utils.getMainActivity().getColor(R.color.dark_blue_background_color),
            Utils.getMainActivity().getColor(R.color.light_blue_navigation_bar_color),
            Utils.getMainActivity().getColor(R.color.night_mode_background)};

    /**
     * Only index 4, Light_Blue+White, sets SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, which asks the
     * system to draw dark navigation bar icons. The other themes pass 0, meaning no extra flag.
     */
    public static int[] THEME_NAVIGATION_BAR_VISIBILITY = {0, 0, 0, 0, View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, 0};

    /**
     * Only the light-blue theme has a background drawable. getBackgroundDrawable returns null for
     * the other five, so callers must handle null.
     */
    public static Drawable[] THEME_BACKGROUND_DRAWABLE = {null, null, null, null,
            Utils.getMainActivity().getDrawable(R.drawable.background_light_blue_top), null};

    /**
     * Every theme uses the same banner resource.
     */
    public static Drawable[] THEME_BANNER_DRAWABLE = {
            Utils.getMainActivity().getDrawable(R.drawable.app_banner_transparent),
            Utils.getMainActivity().getDrawable(R.drawable.app_banner_transparent),
            Utils.getMainActivity().getDrawable(R.drawable.app_banner_transparent),
            Utils.getMainActivity().getDrawable(R.drawable.app_banner_transparent),
            Utils.getMainActivity().getDrawable(R.drawable.app_banner_transparent),
            Utils.getMainActivity().getDrawable(R.drawable.app_banner_transparent)};

    /**
     * The two shadow themes (0 and 2) enable the select effect. isSelectEffectEnabled reads this
     * array when not on TV.
     */
    public static boolean[] THEME_SELECT_EFFECT = {true, false, true, false, false, false};
    /**
     * This is the TV counterpart and differs from THEME_SELECT_EFFECT only at index 5, which turns
     * the effect on for Dark+Dark as well.
     */
    public static boolean[] THEME_SELECT_EFFECT_TV = {true, false, true, false, false, true};
    /**
     * THEME_LIGHT is true only for Light_Blue+White (4) and THEME_DARK only for Dark+Dark (5). The
     * remaining four themes report neither light nor dark.
     */
    public static boolean[] THEME_LIGHT = {false, false, false, false, true, false};
    public static boolean[] THEME_DARK = {false, false, false, false, false, true};
    /**
     * False for every theme, so isThemeBannerBlack returns false whatever theme is active.
     */
    public static boolean[] THEME_BLACK_BANNER = {false, false, false, false, false, false};

    /**
     * The light dialog style is used only at index 4, in line with THEME_LIGHT.
     */
    public static int[] THEME_ALERT_DIALOG_STYLE = {R.style.AlertDialog, R.style.AlertDialog,
            R.style.AlertDialog, R.style.AlertDialog, R.style.AlertDialogLight, R.style.AlertDialog};

    /**
     * Both themeable media route dialog fragments read this through getCastDialogStyle; index 4
     * again takes the light variant.
     */
    public static int[] THEME_CAST_DIALOG_STYLE = {R.style.CastDialogTheme, R.style.CastDialogTheme,
            R.style.CastDialogTheme, R.style.CastDialogTheme, R.style.CastDialogThemeLight, R.style.CastDialogTheme};

    /**
     * Zero margin for every theme.
     */
    public static double[] THEME_CARD_VIEW_MARGIN = {0, 0, 0, 0, 0, 0};

    /**
     * Written only by setCurrentTheme and read only by getCurrentTheme. findCurrentThemeIndex
     * takes its name from MainFragment, not from this field.
     */
    private static String sCurrentTheme = "";

    public static String getCurrentTheme() {
        return sCurrentTheme;
    }

    public static void setCurrentTheme(String currentTheme) {
        sCurrentTheme = currentTheme;
    }

    // Falls back to the first theme when the name is not found
    public static int findThemeIndex(String theme) {
        int pos = 0;
        // Linear scan where the first exact match wins. For example, "Dark_Blue+White" matches at
        // i = 3 and returns 3, while "Light_White+White" or null never match and leave pos at 0.
        for (int i = 0; i < THEME_OPTIONS.length; i++) {
            if (THEME_OPTIONS[i].equals(theme)) {
                pos = i;
                break;
            }
        }
        return pos;
    }

    public static int findCurrentThemeIndex() {
        // Night mode takes precedence over the selected theme. With night mode on the result is 5
        // whatever MainFragment.getTheme() holds; with it off, a saved "Light_Blue+White" gives 4.
        String theme = MainFragment.isNightModeEnabled() ? DARK_DARK_THEME : MainFragment.getTheme();
        return findThemeIndex(theme);
    }

    public static int getBackgroundColor() {
        // Every getter repeats this lookup on each call rather than caching the index, so a change
        // of night mode or theme shows at the next call. Only the array contents stay fixed from
        // class initialization.
        int index = findCurrentThemeIndex();
        return THEME_BACKGROUND_COLOR[index];
    }

    public static int getBrandColor() {
        int index = findCurrentThemeIndex();
        return THEME_BRAND_COLOR[index];
    }

    public static int getSearchIconBackgroundColor() {
        int index = findCurrentThemeIndex();
        return THEME_SEARCH_ICON_BACKGROUND_COLOR[index];
    }

    public static int getSearchIconResourceId() {
        int index = findCurrentThemeIndex();
        return THEME_SEARCH_ICON_RESOURCE_ID[index];
    }

    public static int getSearchBarColor() {
        int index = findCurrentThemeIndex();
        return THEME_SEARCH_BAR_BACKGROUND_COLOR[index];
    }

    public static int getHeaderTextColor() {
        int index = findCurrentThemeIndex();
        return THEME_HEADER_TEXT_COLOR[index];
    }

    public static int getCardImageBackgroundColor() {
        int index = findCurrentThemeIndex();
        return THEME_CARD_IMAGE_BACKGROUND_COLOR[index];
    }

    public static int getCardInfoBackgroundColor() {
        int index = findCurrentThemeIndex();
        return THEME_CARD_INFO_BACKGROUND_COLOR[index];
    }

    public static int getCardTitleTextColor() {
        int index = findCurrentThemeIndex();
        return THEME_TITLE_TEXT_COLOR[index];
    }

    public static int getCardContentTextColor() {
        int index = findCurrentThemeIndex();
        return THEME_CONTENT_TEXT_COLOR[index];
    }

    public static int getStatusBarColor() {
        int index = findCurrentThemeIndex();
        return THEME_STATUS_BAR_COLOR[index];
    }

    public static int getNavigationBarColor() {
        int index = findCurrentThemeIndex();
        return THEME_NAVIGATION_BAR_COLOR[index];
    }

    public static int getStatusBarVisibility() {
        int index = findCurrentThemeIndex();
        return THEME_STATUS_BAR_VISIBILITY[index];
    }

    public static int getNavigationBarVisibility() {
        int index = findCurrentThemeIndex();
        return THEME_NAVIGATION_BAR_VISIBILITY[index];
    }

    public static Drawable getBackgroundDrawable() {
        int index = findCurrentThemeIndex();
        return THEME_BACKGROUND_DRAWABLE[index];
    }

    public static Drawable getBannerDrawable() {
        int index = findCurrentThemeIndex();
        return THEME_BANNER_DRAWABLE[index];
    }

    public static boolean isSelectEffectEnabled() {
        int index = findCurrentThemeIndex();
        // The TV check chooses which flag array to read, and both use the same theme index. For
        // example, Dark+Dark (index 5) gives true on TV and false otherwise.
        if (Utils.isDirectToTV()) {
            return THEME_SELECT_EFFECT_TV[index];
        } else {
            return THEME_SELECT_EFFECT[index];
        }
    }

    public static boolean isThemeLight() {
        int index = findCurrentThemeIndex();
        return THEME_LIGHT[index];
    }

    public static boolean isThemeDark() {
        int index = findCurrentThemeIndex();
        // True only when the index resolves to 5, that is, night mode is on or the theme is
        // Dark+Dark.
        return THEME_DARK[index];
    }

    public static boolean isThemeBannerBlack() {
        int index = findCurrentThemeIndex();
        return THEME_BLACK_BANNER[index];
    }

    public static int getAlertDialogStyle() {
        int index = findCurrentThemeIndex();
        // An unknown theme name resolves to index 0 and so gets the regular AlertDialog style.
        return THEME_ALERT_DIALOG_STYLE[index];
    }

    public static int getCastDialogStyle() {
        int index = findCurrentThemeIndex();
        return THEME_CAST_DIALOG_STYLE[index];
    }

    public static double getPresenterCardViewMargin() {
        int index = findCurrentThemeIndex();
        return THEME_CARD_VIEW_MARGIN[index];
    }
}
