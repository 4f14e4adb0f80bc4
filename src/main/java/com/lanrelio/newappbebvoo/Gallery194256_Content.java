/*
 * Shows one gallery photo full size. onCreate reads the position extra, looks the file name up in
 * the gallery's string array and decodes that asset into the photo view. The overrides that follow
 * give the base activity this screen's layout, analytics title and type, and its parent class
 * names and toolbar settings.
 */
package com.lanrelio.newappbebvoo;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * The detail screen of Gallery194256: the full-size photo at the grid position given in the
 * extra "index_position", with Up back to the gallery.
 */
public class Gallery194256_Content extends AndromoActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery194256_activity_title);

        // Without the extra, the first photo is shown.
        int position = getIntent().getIntExtra("index_position", 0);
        String[] photoFiles = getResources().getStringArray(R.array.Gallery194256_photo_files);
        // An index outside the array leaves the screen without a photo.
        if (position < 0 || position >= photoFiles.length) {
            return;
        }
        ImageView photo = (ImageView) findViewById(R.id.photo);
        // The file name from the array is joined to the gallery's fixed asset folder;
        // try-with-resources closes the stream whether or not decoding succeeds.
        try (InputStream in = getAssets().open("Gallery194256/gallery_906888_666270_194256/" + photoFiles[position])) {
            photo.setImageDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeStream(in)));
        }
        catch (IOException e) {
            // A missing or unreadable asset is only logged, and the view stays empty.
            e.printStackTrace();
        }
    }

    @Override
    protected void setContentView() {
        // This layout must contain the view with id photo that onCreate looks up.
        setContentView(R.layout.photo_content_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery194256_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
