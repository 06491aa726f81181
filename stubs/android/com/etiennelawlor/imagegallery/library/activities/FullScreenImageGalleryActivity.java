/*
 * Stand-in for the image gallery library's full-screen viewer (com.etiennelawlor.imagegallery),
 * which can't be had from the registries: it shows the image at the "position" extra of the
 * "images" extra, a list of image URIs.
 */
package com.etiennelawlor.imagegallery.library.activities;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import java.util.ArrayList;

public class FullScreenImageGalleryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ArrayList<String> images = getIntent().getStringArrayListExtra("images");
        int position = getIntent().getIntExtra("position", 0);

        ImageView imageView = new ImageView(this);
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setImageBitmap(BitmapFactory.decodeFile(Uri.parse(images.get(position)).getPath()));
        setContentView(imageView);
    }
}
