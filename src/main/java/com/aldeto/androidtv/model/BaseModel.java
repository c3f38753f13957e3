/*
 * Holds one card's data as Gson fills it through the SerializedName keys, with accessors that
 * other classes read for display, playback and filtering. The title and description lookups fall
 * back from the translation maps to the plain field. The translated getters take the language from
 * Utils.getAppLanguage at call time. isAvailableInCurrentGeo matches the item's country codes
 * against the locations MainFragment keeps. The class is Serializable, so instances can be written
 * with Java serialization.
 */
package com.aldeto.androidtv.model;

import com.google.gson.annotations.SerializedName;
import com.aldeto.androidtv.util.Utils;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * One card of the app: a channel, a radio or a setting, as Gson maps it from the data JSON.
 * Numeric values such as timeouts and bit rates are kept as strings, as the data holds them.
 */
public class BaseModel implements Serializable {
    /**
     * The id is the key that favourites, hidden items, row orders and row stepping store and
     * compare, as its decimal string; an id missing from the JSON stays 0.
     */
    @SerializedName("id")
    private int id;
    /**
     * Gson leaves a field unset when its key is missing, so any String or collection getter here
     * can return null.
     */
    @SerializedName("title")
    private String title;
    @SerializedName("description")
    private String description;
    /**
     * Titles and descriptions in other languages, keyed by language code, e.g. {"fa": "..."}.
     */
    @SerializedName("title_translations")
    private Map<String, String> titleTranslations;
    @SerializedName("description_translations")
    private Map<String, String> descriptionTranslations;
    @SerializedName("thumbnail")
    private String thumbnail;
    @SerializedName("remote_thumbnail")
    private String remoteThumbnail;
    @SerializedName("preferred_image_resource")
    private String preferredImageResource;
    @SerializedName("thumbnail_place_holder")
    private String thumbnailPlaceHolder;
    @SerializedName("thumbnail_place_holder_night_mode")
    private String thumbnailPlaceHolderNightMode;
    /**
     * setTvFavorite writes Yes or No here.
     */
    @SerializedName("favorite")
    private String favorite;
    @SerializedName("type")
    private String type;
    @SerializedName("country_code")
    private String countryCode;
    @SerializedName("language_code")
    private String languageCode;
    @SerializedName("tags")
    private String tags;
    @SerializedName("url")
    private String url;
    @SerializedName("channel_name")
    private String channelName;
    @SerializedName("server_name")
    private String serverName;
    @SerializedName("streaming_url_pattern")
    private String streamingUrlPattern;
    @SerializedName("streaming_url_referer")
    private String streamingUrlReferer;
    @SerializedName("streaming_url_origin")
    private String streamingUrlOrigin;
    @SerializedName("streaming_url_headers")
    private String streamingUrlHeaders;
    @SerializedName("streaming_url_user_agent")
    private String streamingUrlUserAgent;
    @SerializedName("streaming_url_expire_time")
    private String streamingUrlExpireTime;
    @SerializedName("allow_insecure_ssl")
    private String allowInsecureSsl;
    @SerializedName("max_bit_rate")
    private String maxBitRate;
    @SerializedName("http_connect_timeout")
    private String httpConnectTimeout;
    @SerializedName("http_read_timeout")
    private String httpReadTimeout;
    @SerializedName("min_loadable_retry")
    private String minLoadableRetry;
    @SerializedName("backup_url")
    private String backupUrl;
    @SerializedName("backup_server_name")
    private String backupServerName;
    @SerializedName("backup_id")
    private String backupId;
    @SerializedName("cast_backup_id")
    private String castBackupId;
    @SerializedName("cast_url")
    private String castUrl;
    @SerializedName("url_audio")
    private String urlAudio;
    @SerializedName("default_seek_time_diff")
    private String defaultSeekTimeDiff;
    /**
     * Filled from a JSON array; null when the key is missing.
     */
    @SerializedName("ad_hosts")
    private List<String> adHosts;
    @SerializedName("proxy_address")
    private String proxyAddress;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The title in the given language, or the plain title when there is no such translation.
     */
    public String getTitle(String language) {
        // A missing map, a missing key and an empty translation all fall back to the plain title,
        // which can itself be null.
        String translation = titleTranslations != null ? titleTranslations.get(language) : null;
        return translation != null && !translation.isEmpty() ? translation : title;
    }

    public String getDescription(String language) {
        // Same fallback rules as the title lookup, applied to the description.
        String translation = descriptionTranslations != null ? descriptionTranslations.get(language) : null;
        return translation != null && !translation.isEmpty() ? translation : description;
    }

    public String getTitleTranslated() {
        // The language is read on each call, so the result follows a language change without
        // reloading the item.
        return getTitle(Utils.getAppLanguage());
    }

    public String getDescriptionTranslated() {
        return getDescription(Utils.getAppLanguage());
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getRemoteThumbnail() {
        return remoteThumbnail;
    }

    public void setRemoteThumbnail(String remoteThumbnail) {
        this.remoteThumbnail = remoteThumbnail;
    }

    public String getPreferredImageResource() {
        return preferredImageResource;
    }

    public void setPreferredImageResource(String preferredImageResource) {
        this.preferredImageResource = preferredImageResource;
    }

    public String getThumbnailPlaceHolder() {
        return thumbnailPlaceHolder;
    }

    public void setThumbnailPlaceHolder(String thumbnailPlaceHolder) {
        this.thumbnailPlaceHolder = thumbnailPlaceHolder;
    }

    public String getThumbnailPlaceHolderNightMode() {
        return thumbnailPlaceHolderNightMode;
    }

    public void setThumbnailPlaceHolderNightMode(String thumbnailPlaceHolderNightMode) {
        this.thumbnailPlaceHolderNightMode = thumbnailPlaceHolderNightMode;
    }

    /**
     * The night mode image name when the item has one, else the thumbnail.
     */
    public String getThumbnailPreferNightMode() {
        return thumbnailPlaceHolderNightMode != null ? thumbnailPlaceHolderNightMode : thumbnail;
    }

    public String getFavorite() {
        return favorite;
    }

    public void setFavorite(String favorite) {
        this.favorite = favorite;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getTags() {
        return tags;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getStreamingUrlPattern() {
        return streamingUrlPattern;
    }

    public String getStreamingUrlReferer() {
        return streamingUrlReferer;
    }

    public void setStreamingUrlReferer(String streamingUrlReferer) {
        this.streamingUrlReferer = streamingUrlReferer;
    }

    public String getStreamingUrlOrigin() {
        return streamingUrlOrigin;
    }

    public void setStreamingUrlOrigin(String streamingUrlOrigin) {
        this.streamingUrlOrigin = streamingUrlOrigin;
    }

    /**
     * "Name:Value" lines.
     */
    public String getStreamingUrlHeaders() {
        return streamingUrlHeaders;
    }

    public String getStreamingUrlUserAgent() {
        return streamingUrlUserAgent;
    }

    public String getStreamingUrlExpireTime() {
        return streamingUrlExpireTime;
    }

    public String getAllowInsecureSsl() {
        return allowInsecureSsl;
    }

    public String getMaxBitRate() {
        return maxBitRate;
    }

    public String getHttpConnectTimeout() {
        return httpConnectTimeout;
    }

    public String getHttpReadTimeout() {
        return httpReadTimeout;
    }

    public String getMinLoadableRetry() {
        return minLoadableRetry;
    }

    public String getBackupUrl() {
        return backupUrl;
    }

    public String getBackupServerName() {
        return backupServerName;
    }

    public String getBackupId() {
        return backupId;
    }

    public String getCastBackupId() {
        return castBackupId;
    }

    public String getCastUrl() {
        return castUrl;
    }

    public String getUrlAudio() {
        return urlAudio;
    }

    public String getDefaultSeekTimeDiff() {
        return defaultSeekTimeDiff;
    }

    public List<String> getAdHosts() {
        return adHosts;
    }

    public String getProxyAddress() {
        return proxyAddress;
    }

    /**
     * The country codes are ";"-separated, e.g. "US-CA;GB". An item with none is open everywhere;
     * otherwise one code must name one of the current locations, where a sub-code such as "US-CA"
     * counts for its country "US". An unlocked geo opens every item.
     */
    public boolean isAvailableInCurrentGeo(String[] locations, boolean geoUnlocked) {
        // Unlock is checked before any code, and a null or empty code string opens the item to
        // every location.
        if (geoUnlocked || countryCode == null || countryCode.isEmpty()) return true;
        // Null locations close every coded item, as does an empty array, because the loop below
        // then finds no match.
        if (locations == null) return false;
        // split keeps inner empty strings, e.g. "GB;;FR" gives "GB", "" and "FR"; the isEmpty
        // check skips the empty one.
        for (String code : countryCode.split(";")) {
            for (String location : locations) {
                // Each location is compared whole to the full code and to its part before the
                // first hyphen, so location "US" matches code "US-CA", but location "US-CA" does
                // not match code "US".
                if (!code.isEmpty() && (code.equals(location) || code.split("-")[0].equals(location))) return true;
            }
        }
        return false;
    }

    /**
     * Recording is offered where the item can be watched.
     */
    public boolean isRecordingAvailableInCurrentGeo(String[] locations, boolean geoUnlocked) {
        return isAvailableInCurrentGeo(locations, geoUnlocked);
    }
}
