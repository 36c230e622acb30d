/*
 * Carries one notification event from NLService to NLServiceModule as a Parcelable, and becomes
 * JSON for the script when fastjson reads its getters. The Parcel constructor reads the fields in
 * exactly the order writeToParcel writes them, so a new field must go into the same place in both.
 * type holds an NLService.OpType ordinal and date the post time; NLService's sendNotificationData
 * leaves duration at 0.
 */
package com.melvelin.uniplugin_nlservice;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * One notification or media-session event. It travels from NLService in an Intent extra, and the
 * module hands it to the script as JSON through its getters. type is an NLService.OpType ordinal.
 */
public class NotificationData implements Parcelable {
    /**
     * An NLService.OpType ordinal, 0 to 3.
     */
    private int type;
    private String packageName;
    private String title;
    private String content;
    private String tickerText;
    private String key;
    /**
     * Null is allowed and travels as -1 in the parcel.
     */
    private Date date;
    private long duration;

    /**
     * Used by NLService, which then fills the fields through the setters.
     */
    public NotificationData() {
    }

    protected NotificationData(Parcel in) {
        type = in.readInt();
        packageName = in.readString();
        title = in.readString();
        content = in.readString();
        tickerText = in.readString();
        key = in.readString();
        // -1 stands for no date.
        long time = in.readLong();
        date = time == -1 ? null : new Date(time);
        duration = in.readLong();
    }

    /**
     * Android unparcels the extra through CREATOR when the module calls getParcelableExtra.
     */
    public static final Creator<NotificationData> CREATOR = new Creator<NotificationData>() {
        @Override
        public NotificationData createFromParcel(Parcel in) {
            return new NotificationData(in);
        }

        @Override
        public NotificationData[] newArray(int size) {
            return new NotificationData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(packageName);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeString(tickerText);
        dest.writeString(key);
        // Written as milliseconds, with -1 marking a null date.
        dest.writeLong(date == null ? -1 : date.getTime());
        dest.writeLong(duration);
    }

    @Override
    public int describeContents() {
        // No file descriptors are carried.
        return 0;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTickerText() {
        return tickerText;
    }

    public void setTickerText(String tickerText) {
        this.tickerText = tickerText;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
