/*
 * Holds one chat message: audio, picture, thumbnail and video references with their sizes and
 * durations, the text with its translations map, and the sender name and userId. It also carries
 * the date, latitude and longitude as strings, plus language, type and status. Apart from status
 * and translations, fields are set only by the full constructor and read through getters.
 * setStatus replaces the status, and setTranslations adds or overwrites one entry in the
 * translations map.
 */
package me.tordatix.speakon.structures;

import java.util.Map;

public class Message {

    /**
     * Leaves every field at its default (null or 0), so translations is null after this
     * constructor.
     */
    public Message() {
    }

    /**
     * Stores the translations map by reference, so later setTranslations calls also change the
     * caller's map.
     */
    public Message(String audio, int audio_duration, String date, String key, String language, String latitude, String longitude, String name, int needsTranslation, String picture, int picture_height, int picture_width, String status, String text, String thumbnail, String type, String userId, String video, int video_duration, Map<String, String> translations) {
        this.audio = audio;
        this.audio_duration = audio_duration;
        this.date = date;
        this.key = key;
        this.language = language;
        this.latitude = latitude;
        this.longitude = longitude;
        this.name = name;
        this.needsTranslation = needsTranslation;
        this.picture = picture;
        this.picture_height = picture_height;
        this.picture_width = picture_width;
        this.status = status;
        this.text = text;
        this.thumbnail = thumbnail;
        this.type = type;
        this.userId = userId;
        this.video = video;
        this.video_duration = video_duration;
        this.translations = translations;
    }

    private String audio;

    private int audio_duration;

    private String date;

    private String key;

    private String language;

    private String latitude;

    private String longitude;

    private String name;

    private int needsTranslation;

    private String picture;

    private int picture_height;

    private int picture_width;

    private String status;

    private String text;

    private String thumbnail;

    private String type;

    private String userId;

    private String video;

    private int video_duration;

    /**
     * Shared with the map given to the constructor and with anyone holding the result of
     * getTranslations.
     */
    private Map<String,String> translations;

    public String getAudio() {
        return audio;
    }

    public int getAudio_duration() {
        return audio_duration;
    }

    public String getDate() {
        return date;
    }

    public String getKey() {
        return key;
    }

    public String getLanguage() {
        return language;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public int getNeedsTranslation() {
        return needsTranslation;
    }

    public String getPicture() {
        return picture;
    }

    public int getPicture_height() {
        return picture_height;
    }

    public int getPicture_width() {
        return picture_width;
    }

    public String getStatus() {
        return status;
    }

    public String getText() {
        return text;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }

    public String getVideo() {
        return video;
    }

    public int getVideo_duration() {
        return video_duration;
    }

    /**
     * Returns the live map rather than a copy, so changes made through it show up in this Message.
     */
    public Map<String,String> getTranslations(){
        return translations;
    }

    /**
     * Requires translations to be non-null. Putting a key that is already present overwrites its
     * earlier value.
     */
    public void setTranslations(String key,String value){
        translations.put(key,value);
    }

    public void setStatus(String newStatus){
        status = newStatus;
    }
}
