package com.quasato.apps.webd.model;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * An app shown in the app lists and returned as the chosen app. Only the label, package name and
 * uid travel in a Parcel; the icon stays behind.
 */
public class AppInfo implements Parcelable {
    private Drawable icon;
    private String label;
    private String packageName;
    private int uid;

    public AppInfo(Drawable icon, String label, String packageName, int uid) {
        this.icon = icon;
        this.label = label;
        this.packageName = packageName;
        this.uid = uid;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }

    public int getUid() {
        return uid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(packageName);
        dest.writeInt(uid);
    }

    public static final Parcelable.Creator<AppInfo> CREATOR = new Parcelable.Creator<AppInfo>() {
        @Override
        public AppInfo createFromParcel(Parcel in) {
            return new AppInfo(null, in.readString(), in.readString(), in.readInt());
        }

        @Override
        public AppInfo[] newArray(int size) {
            return new AppInfo[size];
        }
    };
}
