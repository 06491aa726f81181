/*
 * Collects a submission's name, description and ordered list of PhotoAssets, with index-based
 * helpers over that list. The whole object is parcelled with the two strings first and then the
 * typed list, each PhotoAsset written through its own writeToParcel.
 */
package com.garmerel.circus.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Submission implements Parcelable {


    private String nameText;
    private String descText;
    private List<PhotoAsset> selectedPhotos;

    /**
     * Starts with an empty list so addPhoto and the size and index helpers work without null
     * checks.
     */
    public Submission() {
        this.selectedPhotos = new ArrayList<>();
    }

    public void setNameText(String nameText) {
        this.nameText = nameText;
    }

    public String getNameText() {
        return nameText;
    }

    public void setDescText(String descText) {
        this.descText = descText;
    }

    public String getDescText() {
        return descText;
    }

    /**
     * Keeps the caller's list object itself, so later changes the caller makes to it show up here.
     */
    public void setSelectedPhotos(ArrayList<PhotoAsset> selectedPhotos) {
        this.selectedPhotos = selectedPhotos;
    }

    public List<PhotoAsset> getSelectedPhotos() {
        return selectedPhotos;
    }

    public void addPhoto(PhotoAsset photoAsset) {
        this.selectedPhotos.add(photoAsset);
    }

    /**
     * Removes by index, shifting later photos down one place; an index outside 0 to size minus 1
     * throws IndexOutOfBoundsException.
     */
    public void removePhoto(int pos) {
        this.selectedPhotos.remove(pos);
    }

    public int getSelectedPhotosSize() {
        return this.selectedPhotos.size();
    }

    public PhotoAsset getSelectedPhoto(int pos) {
        return this.selectedPhotos.get(pos);
    }


    //region CREATOR
    public static final Parcelable.Creator<Submission> CREATOR = new Parcelable.Creator<Submission>() {
        @Override
        public Submission createFromParcel(Parcel in) {
            return new Submission(in);
        }
        @Override
        public Submission[] newArray(int size) {
            return new Submission[size];
        }
    };

    /**
     * Fields are read in the same order writeToParcel writes them, and readTypedList needs an
     * existing list to fill, hence the new ArrayList first.
     */
    private Submission(Parcel in) {
        this.nameText = in.readString();
        this.descText = in.readString();
        this.selectedPhotos = new ArrayList<>();
        in.readTypedList(this.selectedPhotos, PhotoAsset.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.nameText);
        dest.writeString(this.descText);
        dest.writeTypedList(this.selectedPhotos);
    }
    //endregion
}
