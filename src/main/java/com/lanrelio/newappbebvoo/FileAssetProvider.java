package com.lanrelio.newappbebvoo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Implements providing files from the app package via content URIs to allow external apps to read them.
 */
public class FileAssetProvider extends ContentProvider {

    /**Manager for assets bundled in the app package*/
    private AssetManager assetManager;

    /**
     * Creates a localizeable error message for the following exception.
     *
     * @param uri The URI for a file that could not be opened.
     * @return Formatted error message.
     */
    private static String createErrorMessage(Uri uri) {

        // Uses the application context because this helper is static and has no provider context.
        final Context context = AndromoApplication.getAppContext();

        return context.getString(R.string.unable_to_open_file, uri);
    }

    /**
     * Remove the record for specified URI.
     *
     * @param uri          The URI of the record that is to be deleted.
     * @return Number of records affected by the delete query.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        // Return 0 rows affected which should be allowed since we're not actually deleting any files anyway
        return 0;
    }

    /**
     * Returns the appropriate MIME to specify the data type present at the given URI.
     *
     * @param uri Specifies the URI for which we want the MIME.
     * @return MIME of the data present at the given URI.
     */
    @Override
    public String getType(Uri uri) {

        // Every URI reports image/jpeg whatever the asset holds; query uses the same type.
        return "image/jpeg";
    }

    /**
     * Called by applications to store data in the specified content provider.
     *
     * @param uri          Location to store the new row.
     * @return Reference to the record added by the insert query.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {

        // Return null to avoid trying to add a reference to any of our assets in the content provider
        return null;
    }

    /**
     * Keeps a reference to the asset manager of the app package.
     *
     * @return Value indicating success.
     */
    @Override
    public boolean onCreate() {

        // The open methods and query rely on this manager being set here before any request.
        this.assetManager = getContext().getAssets();

        return true;
    }

    /**
     * Open file identified at requested URI if it's stored as an asset.
     *
     * @param uri  Location needed to locate the file.
     * @return Descriptor for the file.
     */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {

        // Remove leading "/" in file path
        String assetPath = uri.getPath().substring(1);

        if (assetPath == null) {
            throw new FileNotFoundException(createErrorMessage(uri));
        }

        try {
            // openFd only opens assets stored uncompressed in the package. A compressed or missing
            // asset throws IOException, which is rethrown as FileNotFoundException with a
            // localized message.
            return this.assetManager.openFd(assetPath);
        }
        catch (IOException e) {
            throw new FileNotFoundException(createErrorMessage(uri));
        }

    }

    /**
     * Open file identified at requested URI. Not supported.
     *
     * @param uri  Location needed to locate the file.
     * @return Always null.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {

        // Callers get no descriptor here and must use openAssetFile or openTypedAssetFile.
        return null;
    }

    /**
     * Open file identified at requested URI if it's stored as an asset.
     *
     * @param uri  Location needed to locate the file.
     * @return Descriptor for the file.
     */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mode, Bundle opts) throws FileNotFoundException {

        // Remove leading "/" in file path
        String assetPath = uri.getPath().substring(1);

        if (assetPath == null) {
            throw new FileNotFoundException(createErrorMessage(uri));
        }

        try {
            // Same lookup as openAssetFile; mode and opts are not used.
            return this.assetManager.openFd(assetPath);
        }
        catch (IOException e) {
            throw new FileNotFoundException(createErrorMessage(uri));
        }

    }

    /**
     * Finds and returns a cursor matching the parameters of the query.
     *
     * @param uri           Location of the asset.
     * @return Information about the asset file referenced by the request.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // Stays 0 when the asset cannot be opened. A zero-byte asset is treated the same way, so
        // both drop the SIZE column.
        long fileSize = 0;

        // Lookup size of file
        String assetPath = uri.getPath().substring(1);

        if (assetPath != null) {

            AssetFileDescriptor afd = null;

            try {

                afd = this.assetManager.openFd(assetPath);

                if (afd != null) {
                    fileSize = afd.getLength();
                }

            }
            catch (IOException e) {
            }

            // Always close the file descriptor
            try {
                // The descriptor is only opened to read its length and is closed whether or not
                // that succeeded. Close errors are ignored.
                if (afd != null) {
                    afd.close();
                }
            }
            catch (IOException e) {
            }

        }

        // Create a matrix cursor using the same column names as a real file provider
        String[] columnNames = null;

        // Exclude size column when the size is unknown
        if (fileSize == 0) {
            columnNames = new String[] { MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA };
        }
        else {
            columnNames = new String[] { MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA };

        }

        MatrixCursor cursor = new MatrixCursor(columnNames);

        if (fileSize == 0) {
            // projection, selection and sortOrder are ignored; there is always exactly one row.
            // DATA holds the last path segment, not a file path, so ".../photo.jpg" gives
            // "photo.jpg" for both DISPLAY_NAME and DATA.
            cursor.addRow(new Object[] { uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment() });
        }
        else {
            cursor.addRow(new Object[] { uri.getLastPathSegment(), fileSize, "image/jpeg", uri.getLastPathSegment() });
        }

        return cursor;
    }

    /**
     * Provides a way to update the record(s) in table(s).
     *
     * @param uri           Location of the asset(s).
     * @return Value indicating number of records affected by the update query.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        // Return 0 rows affected which should be allowed since we're not actually updating any files anyway
        return 0;
    }

}
