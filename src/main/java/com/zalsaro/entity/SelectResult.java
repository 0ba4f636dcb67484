/*
 * A Parcelable that carries one string, so it can travel in an Intent or Bundle. writeToParcel
 * writes the url and CREATOR reads it back in the same order; a null url round-trips as null.
 */
package com.zalsaro.entity;

import android.os.Parcel;
import android.os.Parcelable;

/** One item chosen on the search screen; its URL is where it leads. */
public class SelectResult implements Parcelable {
    private final String url;

    public SelectResult(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the object holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
    }

    /**
     * Android looks up this public static field by the name CREATOR to rebuild the object from a
     * Parcel.
     */
    public static final Creator<SelectResult> CREATOR = new Creator<SelectResult>() {
        @Override
        public SelectResult createFromParcel(Parcel source) {
            return new SelectResult(source.readString());
        }

        @Override
        public SelectResult[] newArray(int size) {
            return new SelectResult[size];
        }
    };
}
