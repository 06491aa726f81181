/*
 * Stand-in for the image picker library's Picker (net.yazeed44.imagepicker), which can't be had
 * from the registries. startActivity() opens PickerActivity, which lists the images in the
 * device's pictures folder and hands the ones the user ticks to the PickListener. The colour
 * setters only keep their values.
 */
package net.yazeed44.imagepicker.util;

import android.app.Activity;
import android.content.Intent;

import net.yazeed44.imagepicker.model.ImageEntry;
import net.yazeed44.imagepicker.ui.PickerActivity;

import java.util.ArrayList;

public class Picker {

    public enum PickMode {
        MULTIPLE_IMAGES
    }

    public interface PickListener {
        void onPickedSuccessfully(ArrayList<ImageEntry> images);

        void onCancel();
    }

    /** The picker that PickerActivity serves: a listener can't travel in an Intent. */
    private static Picker current;

    public final PickListener pickListener;
    public final int themeResId;
    public final int limit;
    private final Activity activity;

    private Picker(Builder builder) {
        activity = builder.activity;
        pickListener = builder.pickListener;
        themeResId = builder.themeResId;
        limit = builder.limit;
    }

    public static Picker current() {
        return current;
    }

    public void startActivity() {
        current = this;
        activity.startActivity(new Intent(activity, PickerActivity.class));
    }

    public static class Builder {
        private final Activity activity;
        private final PickListener pickListener;
        private final int themeResId;
        private PickMode pickMode = PickMode.MULTIPLE_IMAGES;
        private int limit = Integer.MAX_VALUE;
        private boolean videosEnabled;
        private int checkIconTintColor, albumBackgroundColor, albumImagesCountTextColor, imageCheckColor,
                fabBackgroundColor, imageBackgroundColorWhenChecked;

        public Builder(Activity activity, PickListener pickListener, int themeResId) {
            this.activity = activity;
            this.pickListener = pickListener;
            this.themeResId = themeResId;
        }

        public Builder setPickMode(PickMode pickMode) {
            this.pickMode = pickMode;
            return this;
        }

        public Builder setLimit(int limit) {
            this.limit = limit;
            return this;
        }

        public Builder setVideosEnabled(boolean videosEnabled) {
            this.videosEnabled = videosEnabled;
            return this;
        }

        public Builder setCheckIconTintColor(int color) {
            checkIconTintColor = color;
            return this;
        }

        public Builder setAlbumBackgroundColor(int color) {
            albumBackgroundColor = color;
            return this;
        }

        public Builder setAlbumImagesCountTextColor(int color) {
            albumImagesCountTextColor = color;
            return this;
        }

        public Builder setImageCheckColor(int color) {
            imageCheckColor = color;
            return this;
        }

        public Builder setFabBackgroundColor(int color) {
            fabBackgroundColor = color;
            return this;
        }

        public Builder setImageBackgroundColorWhenChecked(int color) {
            imageBackgroundColorWhenChecked = color;
            return this;
        }

        public Picker build() {
            return new Picker(this);
        }
    }
}
