/*
 * Holds a photo's local device path and its uploaded path, and carries both through Android
 * Parcels so the object can be passed between components. writeToParcel writes localPath then
 * uploadedPath, and the private Parcel constructor reads them back in that same order.
 */
package com.garmerel.circus.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PhotoAsset implements Parcelable {

    /** Local device path */
    private String localPath;

    /** Uploaded path */
    private String uploadedPath;

    /**
     * Both paths start as null; writeString and readString carry null through a Parcel unchanged.
     */
    public PhotoAsset() {}

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setUploadedPath(String uploadedPath) {
        this.uploadedPath = uploadedPath;
    }

    public String getUploadedPath() {
        return uploadedPath;
    }

    //region Parcelable methods
    public static final Creator<PhotoAsset> CREATOR = new Creator<PhotoAsset>() {
        @Override
        public PhotoAsset createFromParcel(Parcel in) {
            return new PhotoAsset(in);
        }
        @Override
        public PhotoAsset[] newArray(int size) {
            return new PhotoAsset[size];
        }
    };

    /**
     * Used only by CREATOR; the read order must mirror writeToParcel or the two paths come back
     * swapped.
     */
    private PhotoAsset(Parcel in) {
        this.localPath = in.readString();
        this.uploadedPath = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.localPath);
        dest.writeString(this.uploadedPath);
    }
    //endregion
}
