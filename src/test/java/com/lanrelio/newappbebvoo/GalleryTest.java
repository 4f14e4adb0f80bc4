/*
 * Runs the gallery screen Gallery194256 and its detail screen Gallery194256_Content through
 * Robolectric, with the photos read from the app's assets under DIR. start builds the screen from
 * an explicit intent, and grid, menuItem, read and asset are helpers the tests share. The tests
 * cover opening from Facebook67614's drawer, the column count for a screen size, opening a photo,
 * sharing through FileAssetProvider, and setting a wallpaper with the storage permission request,
 * refusal and reason dialog. The wallpaper tests call legacyMediaStore first, so that inserts are
 * recorded.
 */
package com.lanrelio.newappbebvoo;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The photo gallery Gallery194256 and its detail screen, started as the manifest declares them. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * Asset folder of the gallery's photos; FileAssetProvider serves the same path after its
     * authority.
     */
    private static final String DIR = "Gallery194256/gallery_906888_666270_194256/";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private Gallery194256 start() {
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), Gallery194256.class.getName());
        // setup runs create, start and resume, so the grid is laid out when this returns.
        return Robolectric.buildActivity(Gallery194256.class, intent).setup().get();
    }

    private static RecyclerView grid(Gallery194256 activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /** The cell's long-press menu entry with the title, as the screen builds it. */
    private static MenuItem menuItem(Gallery194256 activity, int position, int titleId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The cell's own createContextMenu fills a fresh builder, the same route a long press
        // takes.
        grid(activity).findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Entries are matched by their shown title, so the lookup follows the screen's strings
            // rather than item ids.
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(titleId))) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu entry " + activity.getString(titleId));
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads in 4 KB blocks until read returns -1, then closes the stream.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static byte[] asset(String name) throws IOException {
        return read(RuntimeEnvironment.getApplication().getAssets().open(DIR + name));
    }

    /**
     * Robolectric's MediaStore is that of Android 10 and later, which refuses rows naming their
     * file (_data). The screen's copy-and-insert is that of the earlier, legacy MediaStore: remove
     * the fake so that inserts are recorded and queries answer what the test sets.
     */
    private static void legacyMediaStore() {
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
    }

    @Test
    public void opensFromTheDrawerWithAThumbnailPerPhoto() throws Exception {
        Facebook67614 other = Robolectric.buildActivity(Facebook67614.class).setup().get();
        // Position 2 in the drawer list is expected to start the gallery, and the intent it starts
        // is used to build the screen.
        shadowOf((ListView) other.findViewById(R.id.drawer_list)).performItemClick(2);
        Intent intent = shadowOf(other).getNextStartedActivity();
        Gallery194256 activity = Robolectric.buildActivity(Gallery194256.class, intent).setup().get();

        RecyclerView grid = grid(activity);
        String[] thumbnails = activity.getResources().getStringArray(R.array.Gallery194256_photo_index_files);
        assertEquals(thumbnails.length, activity.getResources().getStringArray(R.array.Gallery194256_photo_files).length);
        // Every photo has a cell on screen, so counting child views covers them all.
        assertEquals(thumbnails.length, grid.getChildCount());
        // Thumbnails can appear only after work off the main thread, so the loop sleeps 10 ms and
        // idles the looper until all are drawn or 5 seconds pass.
        long end = System.currentTimeMillis() + 5000;
        int shown;
        do {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            shown = 0;
            for (int i = 0; i < grid.getChildCount(); i++) {
                shown += ((ImageView) grid.getChildAt(i).findViewById(R.id.thumbnail)).getDrawable() != null ? 1 : 0;
            }
        } while (shown < thumbnails.length && System.currentTimeMillis() < end);
        assertEquals(thumbnails.length, shown);
    }

    @Test
    public void theColumnsFollowTheScreenSize() {
        // Each case holds width dp, height dp, expected columns and expected cell side; at mdpi a
        // dp is a pixel, so 1080 / 3 = 360 and 1920 / 6 = 320.
        int[][] cases = {{1080, 1920, 3, 360}, {1920, 1080, 6, 320}};
        for (int[] c : cases) {
            // The qualifiers are set before start, because the screen reads its configuration when
            // it is created.
            RuntimeEnvironment.setQualifiers("w" + c[0] + "dp-h" + c[1] + "dp-" + (c[0] > c[1] ? "land" : "port") + "-mdpi");
            Gallery194256 activity = start();
            assertEquals(c[2], ((GridLayoutManager) grid(activity).getLayoutManager()).getSpanCount());
            ImageView thumbnail = (ImageView) grid(activity).getChildAt(0).findViewById(R.id.thumbnail);
            assertEquals(c[3], thumbnail.getLayoutParams().width);
            assertEquals(c[3], thumbnail.getLayoutParams().height);
        }
    }

    @Test
    public void aTapOpensThatPhotoAndUpGoesBack() {
        Gallery194256 activity = start();
        grid(activity).findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Gallery194256_Content.class.getName(), intent.getComponent().getClassName());
        // The tapped position travels in the index_position extra.
        assertEquals(2, intent.getIntExtra("index_position", -1));

        Gallery194256_Content detail = Robolectric.buildActivity(Gallery194256_Content.class, intent).setup().get();
        Bitmap photo = ((BitmapDrawable) ((ImageView) detail.findViewById(R.id.photo)).getDrawable()).getBitmap();
        assertEquals("the third photo is 360 pixels square, the others not", 360, photo.getWidth());
        // Up must finish the detail screen rather than start another one.
        shadowOf(detail).clickMenuItem(android.R.id.home);
        assertTrue(detail.isFinishing());
    }

    @Test
    public void shareOffersThePhotoThroughTheProvider() throws Exception {
        Gallery194256 activity = start();
        assertTrue(activity.onContextItemSelected(menuItem(activity, 1, R.string.photo_context_menu_share)));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The SEND intent travels inside the chooser as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Position 1 shares photo_2.jpg as a content URI through FileAssetProvider, built from its
        // asset path.
        assertEquals("content://com.lanrelio.newappbebvoo.provider.FileAssetProvider/" + DIR + "photo_2.jpg", uri.toString());

        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        assertEquals("image/jpeg", resolver.getType(uri));
        // The bytes read through the resolver must equal the asset itself.
        assertArrayEquals(asset("photo_2.jpg"), read(resolver.openInputStream(uri)));
    }

    @Test
    public void setAsWallpaperCopiesThePhotoAndOffersIt() throws Exception {
        legacyMediaStore();
        // Granting storage first lets the copy go ahead without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        Gallery194256 activity = start();
        ShadowActivity shadow = shadowOf(activity);
        // The first copy is wallpaper.jpg; while that file exists, the next copy is named
        // wallpaper1.jpg.
        String[] expected = {"wallpaper.jpg", "wallpaper1.jpg"};
        for (int i = 0; i < expected.length; i++) {
            assertTrue(activity.onContextItemSelected(menuItem(activity, 0, R.string.photo_context_menu_wallpaper)));
            Intent chooser = shadow.getNextStartedActivity();
            Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
            // The i-th insert's DATA column holds the copy's path.
            String path = shadowOf(activity.getContentResolver()).getInsertStatements().get(i).getContentValues().getAsString(MediaStore.MediaColumns.DATA);
            assertTrue(path, path.endsWith("Pictures/Best Dating Beboo App New/" + expected[i]));
            assertArrayEquals(asset("photo_1.jpg"), read(new FileInputStream(new File(path))));
            // The data URI is the images collection followed by a numeric row id, which the regex
            // removes.
            assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString(), attach.getData().toString().replaceAll("/\\d+$", ""));
        }

        // A copy MediaStore already holds is reused, not inserted again.
        shadowOf(activity.getContentResolver()).setCursor(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getColumnIndex(String column) {
                return MediaStore.MediaColumns._ID.equals(column) ? 0 : -1;
            }

            @Override
            public int getInt(int column) {
                return 42;
            }

            @Override
            public void close() {
            }
        });
        activity.onContextItemSelected(menuItem(activity, 0, R.string.photo_context_menu_wallpaper));
        Intent attach = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The offer uses row 42 from the query, and no third insert is made.
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "42"), attach.getData());
        assertEquals(2, shadowOf(activity.getContentResolver()).getInsertStatements().size());

        // The change the chosen app makes is told once; later ones are not.
        activity.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        activity.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        // Idling delivers both broadcasts to the screen's receiver, but only the first one shows a
        // toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutStoragePermissionItIsAskedForAndTheWallpaperFollowsTheGrant() {
        legacyMediaStore();
        Gallery194256 activity = start();
        ShadowActivity shadow = shadowOf(activity);
        // Without the permission, choosing the entry must start a permission request instead of a
        // copy.
        MenuItem setAs = menuItem(activity, 3, R.string.photo_context_menu_wallpaper);
        assertTrue(activity.onContextItemSelected(setAs));
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadow.getNextStartedActivity().getAction());
        // Nothing else is started, so no chooser appears before the answer.
        assertNull(shadow.getNextStartedActivity());
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(request.requestedPermissions));

        // An empty result, as when the request is interrupted, and an explicit denial must both
        // start nothing.
        int[][] refusals = {{}, {PackageManager.PERMISSION_DENIED}};
        for (int[] refusal : refusals) {
            activity.onRequestPermissionsResult(request.requestCode, new String[] {STORAGE}, refusal);
            assertNull(shadow.getNextStartedActivity());
        }
        // The grant is recorded before the result arrives, so the screen's permission check passes
        // at that point.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent attach = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        String path = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.DATA);
        // After the grant, the copy must exist on disk.
        assertTrue(path, new File(path).exists());
    }

    @Test
    public void afterARefusalTheReasonIsShownBeforeAskingAgain() {
        Gallery194256 activity = start();
        ShadowActivity shadow = shadowOf(activity);
        // shouldShowRequestPermissionRationale now returns true for storage, so the screen shows
        // its reason dialog before asking.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        MenuItem setAs = menuItem(activity, 0, R.string.photo_context_menu_wallpaper);

        activity.onContextItemSelected(setAs);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadow.getLastRequestedPermission());

        activity.onContextItemSelected(setAs);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(STORAGE, shadow.getLastRequestedPermission().requestedPermissions[0]);
    }
}
