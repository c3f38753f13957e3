/*
 * Holds a channel catalogue and a set of option lists that Gson fills from JSON, using the keys
 * named in each @SerializedName. The metadata list works as a key-value store: getMetadata and
 * setMetadata find an entry by its title and read or write its description, and the typed getters
 * parse that text, returning a fixed default when it is missing or not a number. getAllTv merges
 * the channel groups in an order chosen from the phone language and country, then appends user,
 * recording and optional IPTV lists. The id, next, previous and count maps are built from that
 * merged list, with IPTV included, on first use and are kept until clearTvCache drops them, so any
 * change to a channel list needs clearTvCache before lookups reflect it.
 */
package com.aldeto.androidtv.model;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.aldeto.androidtv.fragment.MainFragment;
import com.aldeto.androidtv.util.Utils;

import java.util.concurrent.ConcurrentHashMap;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The class is Serializable and the cache maps below are not transient, so a serialized instance
 * carries whichever maps were built at that moment.
 */
public class LocalData implements Serializable {
    /**
     * Default first group in getAllTv; getAllTv compares its reference by identity to decide
     * whether backup_tv is moved up.
     */
    @SerializedName("persian_tv")
    private List<Tv> persian_tv;
    @SerializedName("backup_tv")
    private List<Tv> backup_tv;
    @SerializedName("kurdish_tv")
    private List<Tv> kurdish_tv;
    /**
     * Not among the groups getAllTv merges, so its channels are absent from lookups, search and
     * counts; the same holds for irib_tw_tv.
     */
    @SerializedName("irib_tva_tv")
    private List<Tv> irib_tva_tv;
    @SerializedName("irib_sepehr_tv")
    private List<Tv> irib_sepehr_tv;
    @SerializedName("irib_tw_tv")
    private List<Tv> irib_tw_tv;
    @SerializedName("turkish_tv")
    private List<Tv> turkish_tv;
    @SerializedName("arabic_tv")
    private List<Tv> arabic_tv;
    @SerializedName("afghan_tv")
    private List<Tv> afghan_tv;
    @SerializedName("english_tv")
    private List<Tv> english_tv;
    /**
     * Lazy cache from String.valueOf(tv.getId()) to channel; null means not built yet or dropped
     * by clearTvCache.
     */
    private ConcurrentHashMap<String, Tv> mDataMap = null;
    /**
     * Lazy cache from a channel id to the channel that follows it in getAllTv(true) order.
     */
    private ConcurrentHashMap<String, Tv> mNextDataMap = null;
    /**
     * Lazy cache from a channel id to the channel that precedes it in getAllTv(true) order.
     */
    private ConcurrentHashMap<String, Tv> mPreviousDataMap = null;
    /**
     * The three count maps are always built together by buildCountsMaps and dropped together by
     * clearTvCache.
     */
    private ConcurrentHashMap<String, Integer> mLanguageCountMap = null;
    private ConcurrentHashMap<String, Integer> mCountryCountMap = null;
    private ConcurrentHashMap<String, Integer> mCategoryCountMap = null;

    /**
     * A missing key gives "" from getMetadata, parseInt then throws, and the method returns 0;
     * non-numeric text ends the same way.
     */
    public int getVersion() {
        int version = 0;
        try {
            version = Integer.parseInt(getMetadata("version"));
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return version;
    }

    public Date getLastUpdate() {
        return Utils.dateTimeFromString(getMetadata("last_update"));
    }

    /**
     * Nothing is stored if Utils returns an empty string, and setMetadata only changes an existing
     * entry, so without a "last_update" entry the call has no effect.
     */
    public void setLastUpdate() {
        String updateTime = Utils.dateTimeToString(new Date());
        if (!updateTime.isEmpty()) {
            setMetadata("last_update", updateTime);
        }
    }

    public long getUpdateInterval() {
        long updateInterval = 0L;
        try {
            updateInterval = Long.parseLong(getMetadata("update_interval"));
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return updateInterval;
    }

    public String getDownloadUrl() {
        String downloadUrl = "";
        try {
            downloadUrl = getMetadata("download_url");
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return downloadUrl;
    }

    public String getDownloadUrlBackup() {
        String downloadUrl = "";
        try {
            downloadUrl = getMetadata("download_url_backup");
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return downloadUrl;
    }

    public boolean shouldCheckForUpdate() {
        Date lastUpdate = getLastUpdate();
        // The stored interval is scaled by 60 before the expiry check, so a value of 30 is passed
        // as 1800; a missing or unreadable interval gives 0.
        long updateInterval = getUpdateInterval() * 60L;
        return Utils.isDateTimeExpired(lastUpdate, updateInterval, 0L);
    }

    public int getIpTvVersion() {
        int version = 0;
        try {
            version = Integer.parseInt(getMetadata("iptv_version"));
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return version;
    }

    /**
     * Returns null when the key is missing (parsing "" throws) or the text does not match the
     * pattern; parsing uses the device's default time zone.
     */
    public Date getIpTvLastUpdate() {
        Date lastUpdate = null;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            lastUpdate = dateFormat.parse(getMetadata("iptv_last_update"));
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return lastUpdate;
    }

    /**
     * Writes the same pattern that getIpTvLastUpdate parses, so the two round-trip as long as the
     * entry exists.
     */
    public void setIpTvLastUpdate() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        try {
            setMetadata("iptv_last_update", dateFormat.format(date));
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Returns 0 when the "iptv_update_interval_hours" entry is missing or not a whole number.
     */
    public long getIpTvUpdateInterval() {
        long updateInterval = 0L;
        try {
            updateInterval = Long.parseLong(getMetadata("iptv_update_interval_hours"));
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return updateInterval;
    }

    public String getIpTvDownloadUrl() {
        String downloadUrl = "";
        try {
            downloadUrl = getMetadata("iptv_download_url");
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return downloadUrl;
    }

    public int getAppVersionCode() {
        int versionCode = 0;
        try {
            versionCode = Integer.parseInt(getMetadata("app_version_code"));
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Pairs with getAppVersionCode: the installed code is stored as decimal text and parsed back
     * on read.
     */
    public void setAppVersionCode() {
        int versionCode = Utils.getAppVersionCode();
        try {
            setMetadata("app_version_code", String.valueOf(versionCode));
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    @NonNull
    public String[] getSepehrPreloadChannels() {
        // The empty check matters because "".split(",") yields one empty element rather than none;
        // "a,b" gives two ids, and nothing is trimmed, so "a, b" gives "a" and " b".
        String[] channelIds = new String[]{};
        try {
            String channelIdsStr = getMetadata("sepehr_preload_channels");
            if (!channelIdsStr.isEmpty()) {
                channelIds = channelIdsStr.split(",");
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return channelIds;
    }

    /**
     * Ids are joined with commas and split on commas when read, so an id that contains a comma
     * comes back as two ids.
     */
    public void setSepehrPreloadChannels(@NonNull String[] channelIds) {
        try {
            setMetadata("sepehr_preload_channels", TextUtils.join(",", channelIds));
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    @NonNull
    public String[] getEmbeddedPreloadChannels() {
        // Same parsing rules as the Sepehr list: an empty value gives an empty array and ids are
        // not trimmed.
        String[] channelIds = new String[]{};
        try {
            String channelIdsStr = getMetadata("embedded_preload_channels");
            if (!channelIdsStr.isEmpty()) {
                channelIds = channelIdsStr.split(",");
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return channelIds;
    }

    public void setEmbeddedPreloadChannels(@NonNull String[] channelIds) {
        try {
            setMetadata("embedded_preload_channels", TextUtils.join(",", channelIds));
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    public String getProxyAddress() {
        String address = "";
        try {
            address = getMetadata("proxy_address");
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return address;
    }

    public int getStatsReportInterval() {
        int interval = 0;
        try {
            interval = Integer.parseInt(getMetadata("stats_report_interval"));
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return interval;
    }

    public int getStatsReportMinWatchTime() {
        int minWatchTime = 0;
        try {
            minWatchTime = Integer.parseInt(getMetadata("stats_report_min_watch_time"));
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return minWatchTime;
    }

    public String getStatsReportUrl() {
        String reportUrl = "";
        String key;
        // The key is chosen again on every call, so toggling the local network mode switches URLs
        // without clearing anything.
        if (MainFragment.isLocalNetworkEnabled()) {
            key = "stats_report_url_local_network";
        } else {
            key = "stats_report_url";
        }
        try {
            reportUrl = getMetadata(key);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return reportUrl;
    }

    public int getStatsUpdateInterval() {
        int interval = 0;
        try {
            interval = Integer.parseInt(getMetadata("stats_update_interval"));
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return interval;
    }

    public String getStatsUpdateUrl() {
        String updateUrl = "";
        String key;
        // Same per-call choice between the local-network key and the default key as for the report
        // URL.
        if (MainFragment.isLocalNetworkEnabled()) {
            key = "stats_update_url_local_network";
        } else {
            key = "stats_update_url";
        }
        try {
            updateUrl = getMetadata(key);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return updateUrl;
    }

    public int getM3uRefreshIntervalDays() {
        // Seven days is kept when the entry is missing or not a whole number.
        int interval = 7;
        try {
            interval = Integer.parseInt(getMetadata("m3u_refresh_interval_days"));
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return interval;
    }

    /**
     * Scans the whole list without stopping, so when several entries share a title the last one
     * wins; returns "" when metadata is null or no title matches.
     */
    public String getMetadata(@Nullable String name) {
        String description = "";
        if (metadata != null) {
            for (Setting setting : metadata) {
                if (setting.getTitle() != null && setting.getTitle().equals(name)) {
                    description = setting.getDescription();
                }
            }
        }
        return description;
    }

    /**
     * Changes every entry whose title matches and never adds one, so an unknown name or a null
     * metadata list leaves everything unchanged.
     */
    public void setMetadata(@Nullable String name, @Nullable String value) {
        if (metadata != null) {
            for (Setting setting : metadata) {
                if (setting.getTitle() != null && setting.getTitle().equals(name)) {
                    setting.setDescription(value);
                }
            }
        }
    }

    @NonNull
    public List<Tv> getAllTv(boolean iptv) {
        // The base order, before reordering, is persian, sepehr, kurdish, backup, turkish, arabic,
        // afghan, english.
        List<List<Tv>> listOfLists = new ArrayList<>(Arrays.asList(persian_tv, irib_sepehr_tv, kurdish_tv, backup_tv, turkish_tv, arabic_tv, afghan_tv, english_tv));
        String language = Utils.getPhoneLanguage();
        String country = Utils.getCountry();
        // Persian is the default; Kurdish, Turkish or Arabic phone languages pick their group, and
        // Persian with country AF picks the Afghan group.
        List<Tv> preferredTvRow = persian_tv;
        if (language.equals("ku")) {
            preferredTvRow = kurdish_tv;
        } else if (language.equals("tr")) {
            preferredTvRow = turkish_tv;
        } else if (language.equals("ar")) {
            preferredTvRow = arabic_tv;
        } else if (language.equals("fa") && country.equals("AF")) {
            preferredTvRow = afghan_tv;
        }
        // Moves the preferred group to the front; for "tr" the order becomes turkish, persian,
        // sepehr, kurdish, backup, arabic, afghan, english before the backup step.
        listOfLists.remove(preferredTvRow);
        listOfLists.add(0, preferredTvRow);
        // Identity check: backup_tv is moved to second place only when a non-Persian group leads,
        // giving turkish, backup, persian, sepehr, kurdish, arabic, afghan, english for "tr".
        if (preferredTvRow != persian_tv) {
            listOfLists.remove(backup_tv);
            listOfLists.add(1, backup_tv);
        }

        // Every merged group, user_defined_tv, user_recordings_tv and, when iptv is true, iptv_tv
        // and user_m3u_tv must be non-null, since addAll throws on a null list.
        List<Tv> result = new ArrayList<>();
        for (List<Tv> channels : listOfLists) {
            result.addAll(channels);
        }
        // User entries follow the built-in groups, then recordings, then the IPTV and M3U lists
        // last.
        result.addAll(getUserDefinedValidTv());
        result.addAll(getUserRecordingsTv());
        if (iptv) {
            result.addAll(iptv_tv);
            result.addAll(user_m3u_tv);
        }
        return result;
    }

    /**
     * The id, next, previous and count maps are dropped, so each is built again from the current
     * channels on its next use.
     */
    public void clearTvCache() {
        mDataMap = null;
        mNextDataMap = null;
        mPreviousDataMap = null;
        mLanguageCountMap = null;
        mCountryCountMap = null;
        mCategoryCountMap = null;
    }

    /**
     * The map always comes from getAllTv(true), so IPTV channels can be found whatever flag the
     * caller uses elsewhere; with duplicate ids the later entry in the merged order wins.
     */
    @Nullable
    public Tv getTv(String id) {
        if (mDataMap == null) {
            ConcurrentHashMap<String, Tv> map = new ConcurrentHashMap<>();
            List<Tv> channels = getAllTv(true);
            for (Tv tv : channels) {
                map.put(String.valueOf(tv.getId()), tv);
            }
            mDataMap = map;
        }

        return mDataMap != null ? mDataMap.get(id) : null;
    }

    /**
     * Each id maps to the entry after it in the merged order, so the last channel has no entry and
     * yields null, with no wrap-around; with duplicate ids the successor of the last occurrence
     * wins.
     */
    @Nullable
    public Tv getNextTv(String id) {
        if (mNextDataMap == null) {
            ConcurrentHashMap<String, Tv> map = new ConcurrentHashMap<>();
            List<Tv> channels = getAllTv(true);
            Tv previousTv = null;
            for (Tv tv : channels) {
                if (previousTv != null) {
                    map.put(String.valueOf(previousTv.getId()), tv);
                }
                previousTv = tv;
            }
            mNextDataMap = map;
        }

        return mNextDataMap.get(id);
    }

    /**
     * Each id maps to the entry before it, so the first channel yields null; with duplicate ids
     * the predecessor of the last occurrence wins.
     */
    @Nullable
    public Tv getPreviousTv(String id) {
        if (mPreviousDataMap == null) {
            ConcurrentHashMap<String, Tv> map = new ConcurrentHashMap<>();
            List<Tv> channels = getAllTv(true);
            Tv previousTv = null;
            for (Tv tv : channels) {
                String currentId = String.valueOf(tv.getId());
                if (previousTv != null) {
                    map.put(currentId, previousTv);
                }
                previousTv = tv;
            }
            mPreviousDataMap = map;
        }

        return mPreviousDataMap.get(id);
    }

    /**
     * A channel matches when every whitespace-separated word of any one query appears,
     * case-insensitively, in its joined search text; the first matching query decides, and an
     * empty query matches every channel because "" is contained in any string.
     */
    @NonNull
    public List<Tv> getAllTv(@NonNull String[] queries, boolean iptv) {
        List<Tv> filteredResult = new ArrayList<>();
        // Counts the whole-query matches so far; each new one is inserted at this index, so they
        // stay in merged order ahead of the word-only matches.
        int priorityIndex = 0;

        List<Tv> allTv = getAllTv(iptv);
        for (Tv tv : allTv) {
            for (String query : queries) {
                String[] queryParts = query.split("\\s+");

                List<String> searchFields = new ArrayList<>();
                searchFields.add(tv.getTitle());
                searchFields.add(tv.getDescription());
                String tags = tv.getTags();
                if (tags != null) {
                    searchFields.add(tags);
                }
                String countryCode = tv.getCountryCode();
                String languageCode = tv.getLanguageCode();

                // Adds the localized title, description, language name and country names for each
                // display language, so a query in any of those languages can match.
                for (String displayLanguageCode : Utils.getDisplayLanguageCodes()) {
                    searchFields.add(tv.getTitle(displayLanguageCode));
                    searchFields.add(tv.getDescription(displayLanguageCode));
                    if (languageCode != null) {
                        searchFields.add(Utils.getLanguageName(languageCode, displayLanguageCode));
                    }
                    if (countryCode != null) {
                        // Each code of a ";" list is cut at its first "-", e.g. "US-CA;GB" gives
                        // "US" and "GB".
                        for (String code : countryCode.split(";")) {
                            String codeParts[] = code.split("-");
                            String country = codeParts[0];
                            searchFields.add(Utils.getCountryName(country, displayLanguageCode));
                        }
                    }
                }

                // Fields are joined with commas, so a query word that contains a comma can match
                // across two adjacent fields.
                String haystack = TextUtils.join(",", searchFields);
                boolean found = true;
                for (String queryPart : queryParts) {
                    if (!haystack.toLowerCase().contains(queryPart.toLowerCase())) {
                        found = false;
                        break;
                    }
                }
                // Whole-query check on the trimmed query; e.g. "news tv" against text containing
                // "news tv" ranks first, while text with "tv" and "news" apart only passes the
                // word check.
                boolean queryFound = haystack.toLowerCase().contains(query.toLowerCase().trim());

                if (found) {
                    // Whole-query matches are listed ahead of word-by-word matches
                    if (queryFound) {
                        filteredResult.add(priorityIndex, tv);
                        priorityIndex++;
                    } else {
                        filteredResult.add(tv);
                    }
                    // Stops after the first matching query, so a channel is added at most once.
                    break;
                }
            }
        }

        return filteredResult;
    }

    @NonNull
    public ConcurrentHashMap<String, Integer> getLanguageCountMap() {
        if (mLanguageCountMap == null) {
            buildCountsMaps();
        }
        return mLanguageCountMap;
    }

    @NonNull
    public ConcurrentHashMap<String, Integer> getCountryCountMap() {
        if (mCountryCountMap == null) {
            buildCountsMaps();
        }
        return mCountryCountMap;
    }

    @NonNull
    public ConcurrentHashMap<String, Integer> getCategoryCountMap() {
        if (mCategoryCountMap == null) {
            buildCountsMaps();
        }
        return mCategoryCountMap;
    }

    /**
     * Counts are per entry of getAllTv(true), so a channel that appears in two lists is counted
     * twice.
     */
    private void buildCountsMaps() {
        mLanguageCountMap = new ConcurrentHashMap<>();
        mCountryCountMap = new ConcurrentHashMap<>();
        mCategoryCountMap = new ConcurrentHashMap<>();
        List<Tv> channels = getAllTv(true);
        for (Tv tv : channels) {
            String languageCode = tv.getLanguageCode();
            String countryCodeRaw = tv.getCountryCode();
            // The description is what gets counted as the category; a null or empty description is
            // skipped.
            String category = tv.getDescription();

            if (languageCode != null && !languageCode.isEmpty()) {
                int count = 0;
                if (mLanguageCountMap.containsKey(languageCode)) {
                    count = mLanguageCountMap.get(languageCode);
                }
                mLanguageCountMap.put(languageCode, count + 1);
            }

            if (countryCodeRaw != null && !countryCodeRaw.isEmpty()) {
                // "US-CA;GBR;;US" counts US twice: each part is cut at its first "-", empty parts
                // are skipped and only two-letter results count, so "GBR" is dropped.
                String[] countryCodes = countryCodeRaw.split(";");
                for (String countryCode : countryCodes) {
                    if (!countryCode.isEmpty()) {
                        countryCode = countryCode.split("-")[0];
                        if (countryCode.length() == 2) {
                            int count = 0;
                            if (mCountryCountMap.containsKey(countryCode)) {
                                count = mCountryCountMap.get(countryCode);
                            }
                            mCountryCountMap.put(countryCode, count + 1);
                        }
                    }
                }
            }

            if (category != null && !category.isEmpty()) {
                int count = 0;
                if (mCategoryCountMap.containsKey(category)) {
                    count = mCategoryCountMap.get(category);
                }
                mCategoryCountMap.put(category, count + 1);
            }
        }
    }

    /**
     * Not merged by getAllTv, so these rows are outside lookups, search and counts.
     */
    public List<Tv> getDynamicTvRows() {
        return dynamic_tv_rows;
    }

    public void setDynamicTvRows(List<Tv> dynamic_tv_rows) {
        this.dynamic_tv_rows = dynamic_tv_rows;
    }

    public List<Tv> getPersianTv() {
        return persian_tv;
    }

    public void setPersianTv(List<Tv> persian_tv) {
        this.persian_tv = persian_tv;
    }

    public List<Tv> getKurdishTv() {
        return kurdish_tv;
    }

    public void setKurdishTv(List<Tv> kurdish_tv) {
        this.kurdish_tv = kurdish_tv;
    }

    public List<Tv> getIribTvaTv() {
        return irib_tva_tv;
    }

    public void setIribTvaTv(List<Tv> tv) {
        this.irib_tva_tv = tv;
    }

    public List<Tv> getIribSepehrTv() {
        return irib_sepehr_tv;
    }

    public void setIribSepehrTv(List<Tv> tv) {
        this.irib_sepehr_tv = tv;
    }

    public List<Tv> getIribTwTv() {
        return irib_tw_tv;
    }

    public void setIribTwTv(List<Tv> tv) {
        this.irib_tw_tv = tv;
    }

    public List<Tv> getTurkishTv() {
        return turkish_tv;
    }

    public void setTurkishTv(List<Tv> turkish_tv) {
        this.turkish_tv = turkish_tv;
    }

    public List<Tv> getArabicTv() {
        return arabic_tv;
    }

    public void setArabicTv(List<Tv> arabic_tv) {
        this.arabic_tv = arabic_tv;
    }

    public List<Tv> getAfghanTv() {
        return afghan_tv;
    }

    public void setAfghanTv(List<Tv> afghan_tv) {
        this.afghan_tv = afghan_tv;
    }

    public List<Tv> getEnglishTv() {
        return english_tv;
    }

    public void setEnglishTv(List<Tv> english_tv) {
        this.english_tv = english_tv;
    }

    public List<Tv> getUserDefinedTv() {
        return user_defined_tv;
    }

    /**
     * Keeps only entries with a non-empty title and URL; user_defined_tv must be non-null, and a
     * null title or URL would throw.
     */
    @NonNull
    public List<Tv> getUserDefinedValidTv() {
        List<Tv> result = new ArrayList<>();
        for (Tv tv : user_defined_tv) {
            if (!tv.getTitle().isEmpty() && !tv.getUrl().isEmpty()) {
                result.add(tv);
            }
        }
        return result;
    }

    public void setUserDefinedTv(List<Tv> tv) {
        this.user_defined_tv = tv;
    }

    public List<Tv> getUserRecordingsTv() {
        return user_recordings_tv;
    }

    public void setUserRecordingsTv(List<Tv> tv) {
        this.user_recordings_tv = tv;
    }

    public List<Tv> getIpTvTv() {
        return iptv_tv;
    }

    public void setIpTvTv(List<Tv> tv) {
        this.iptv_tv = tv;
    }

    public List<Tv> getUserM3uTv() {
        return user_m3u_tv;
    }

    public void setUserM3uTv(List<Tv> tv) {
        this.user_m3u_tv = tv;
    }

    /**
     * Also outside getAllTv, so sample M3U channels are never part of lookups or search.
     */
    public List<Tv> getM3uTvSamples() {
        return m3u_tv_samples;
    }

    @SerializedName("user_recordings_tv")
    private List<Tv> user_recordings_tv;
    @SerializedName("user_defined_tv")
    private List<Tv> user_defined_tv;
    @SerializedName("user_m3u_tv")
    private List<Tv> user_m3u_tv;
    @SerializedName("iptv_tv")
    private List<Tv> iptv_tv;
    @SerializedName("m3u_tv_samples")
    private List<Tv> m3u_tv_samples;
    @SerializedName("dynamic_tv_rows")
    private List<Tv> dynamic_tv_rows;
    @SerializedName("edit_favorites")
    private List<Setting> editFavorites;
    @SerializedName("edit_list")
    private List<Setting> editList;
    @SerializedName("expand_list")
    private List<Setting> expandList;
    @SerializedName("delete_list")
    private List<Setting> deleteList;
    @SerializedName("edit_user_defined")
    private List<Setting> edit_user_defined;
    @SerializedName("guide_user_defined")
    private List<Setting> guide_user_defined;
    @SerializedName("grid_view")
    private List<Setting> grid_view;
    /**
     * Backing store for getMetadata and setMetadata: each entry's title is the key and its
     * description is the value.
     */
    @SerializedName("metadata")
    private List<Setting> metadata;
    /**
     * Entries here are found by id through getSetting.
     */
    @SerializedName("settings")
    private List<Setting> settings;

    public List<Setting> getEditFavorites() {
        return editFavorites;
    }

    public void setEditFavorites(List<Setting> editFavorites) {
        this.editFavorites = editFavorites;
    }

    public List<Setting> getEditList() {
        return editList;
    }

    public void setEditList(List<Setting> editList) {
        this.editList = editList;
    }

    public List<Setting> getExpandList() {
        return expandList;
    }

    public void setExpandList(List<Setting> expandList) {
        this.expandList = expandList;
    }

    public List<Setting> getDeleteList() {
        return deleteList;
    }

    public void setDeleteList(List<Setting> deleteList) {
        this.deleteList = deleteList;
    }

    public List<Setting> getEditUserDefined() {
        return edit_user_defined;
    }

    public void setEditUserDefined(List<Setting> edit_user_defined) {
        this.edit_user_defined = edit_user_defined;
    }

    public List<Setting> getGuideUserDefined() {
        return guide_user_defined;
    }

    public void setGuideUserDefined(List<Setting> guide_user_defined) {
        this.guide_user_defined = guide_user_defined;
    }

    public List<Setting> getGridView() {
        return grid_view;
    }

    public void setGridView(List<Setting> grid_view) {
        this.grid_view = grid_view;
    }

    public List<Setting> getSettings() {
        return settings;
    }

    public void setSettings(List<Setting> settings) {
        this.settings = settings;
    }

    /**
     * Compares String.valueOf of each id with the argument, so a numeric id matches its decimal
     * text; the first match is returned, null if none, and settings must be non-null.
     */
    @Nullable
    public Setting getSetting(String id) {
        for (Setting setting : getSettings()) {
            if (String.valueOf(setting.getId()).equals(id)) {
                return setting;
            }
        }
        return null;
    }
}
