/*
 * Checks FileAssetProvider through the application's ContentResolver. The @Before step registers
 * the provider under its authority, and each test then asks for a type, a metadata row and file
 * descriptors: once for a bundled gallery photo and once for a path with no asset. Registration
 * must come first, because the resolver reaches only providers that Robolectric has set up.
 */
package com.lanrelio.newappbebvoo;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** FileAssetProvider serves the app's assets by content URI to other apps. */
@RunWith(RobolectricTestRunner.class)
public class AssetProviderTest {

    /**
     * Tests append an asset path to this base URI, such as the gallery folder plus a file name.
     */
    private static final String AUTHORITY = "content://com.lanrelio.newappbebvoo.provider.FileAssetProvider/";
    private ContentResolver resolver;

    @Before
    public void register() {
        // This authority must match the host in AUTHORITY, or the resolver finds no provider for
        // the test URIs.
        Robolectric.setupContentProvider(FileAssetProvider.class, "com.lanrelio.newappbebvoo.provider.FileAssetProvider");
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @Test
    public void servesAnAssetByItsContentUri() throws Exception {
        Uri uri = Uri.parse(AUTHORITY + "Gallery194256/gallery_906888_666270_194256/photo_1.jpg");
        assertEquals("image/jpeg", resolver.getType(uri));
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("photo_1.jpg", cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
            // SIZE is only checked to be positive, so the test holds for any non-empty photo.
            assertTrue(cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)) > 0);
        }
        try (AssetFileDescriptor afd = resolver.openAssetFileDescriptor(uri, "r")) {
            assertTrue(afd.getLength() > 0);
        }
        // The typed open asks for the same type that getType reported above.
        try (AssetFileDescriptor afd = resolver.openTypedAssetFileDescriptor(uri, "image/jpeg", null)) {
            assertTrue(afd.getLength() > 0);
        }
    }

    @Test
    public void aMissingFileGivesFileNotFoundWithTheMessage() throws Exception {
        Uri uri = Uri.parse(AUTHORITY + "Facebook67614/missing.jpg");
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // A missing asset still yields a row, but that row has no SIZE column.
            assertEquals(-1, cursor.getColumnIndex(MediaStore.MediaColumns.SIZE));
        }
        try {
            resolver.openAssetFileDescriptor(uri, "r");
            fail();
        }
        catch (FileNotFoundException e) {
            // The message is the unable_to_open_file string formatted with the URI.
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unable_to_open_file, uri), e.getMessage());
        }
    }
}
