/*
 * Shows a grid of photos bundled as app assets, opens a detail screen when one is tapped, and
 * offers a long-press menu to set a photo as wallpaper or share it. onCreate sizes square grid
 * cells from the display and attaches PhotoAdapter, whose view holders report taps and build the
 * context menu. onContextItemSelected turns the chosen item back into a photo position. Setting a
 * wallpaper may first pass through a storage permission request, using pendingPosition and
 * permissionRequestCode to carry state across that request. It then copies the asset to public
 * storage, registers it in MediaStore and hands it to a chooser. wallpaperPending links that
 * hand-off to WallpaperReceiver, which confirms success when the system reports a wallpaper
 * change.
 */
package com.lanrelio.newappbebvoo;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery194256 extends AndromoActivity implements ItemClickListener {

    /**
     * Evaluated once when the class loads. It controls both whether the wallpaper menu entry is
     * added and whether setAsWallpaper does anything.
     */
    private static final boolean wallpaperEnabled = !FeatureCheck.isRestricted();
    private static final boolean shareEnabled = true;

    private static final AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /**
     * Photo position remembered while a permission request is pending, so
     * onRequestPermissionsResult can finish the wallpaper action for the same photo.
     */
    private int pendingPosition;
    /**
     * Copy of the request code that the rationale dialog's listener reads when it asks for the
     * permission later.
     */
    private int permissionRequestCode;
    /**
     * Set just before control passes to a chooser or to WallpaperManager, and cleared on failure
     * or by the receiver. The success toast therefore appears at most once per request.
     */
    private boolean wallpaperPending = false;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it only listens while this activity
     * exists.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

    /**
     * -1 marks that no session id has been obtained yet.
     */
    int sessionId = -1;

    /**
     * Lets onRequestPermissionsResult tell this activity's storage request apart from codes the
     * superclass handles.
     */
    private static final int PERMISSION_REQUEST_CODE_WALLPAPER = 2;

    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    private PhotoAdapter adapter;

    /**
     * Side length in pixels of each square thumbnail, computed in onCreate and passed to the
     * adapter.
     */
    private int columnWidth = 0;
    private int columnCount = 0;

    private static final int LIST_LAYOUT = 0;
    private static final int GRID_LAYOUT = 1;

    /**
     * Chooses both the layout manager and whether item spacing is added in onCreate.
     */
    private int layoutType = GRID_LAYOUT;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Listens for system wallpaper-change broadcasts for the activity's whole lifetime, since
        // the wallpaper may be set by another app after the chooser returns.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, intentFilter);

        if (sessionId == -1) {
            sessionId = AppSession.createSessionId(this);
        }

        setToolbarTitle(R.string.Gallery194256_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        if (recyclerView != null) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // Aim for about three cells across the shorter screen side, then round the column
            // count up so the cells fill the width exactly. Example at 1000x1920:
            // min(333,640)=333, 1000/333=3, 3 < 3.003 so 4 columns of 1000/4=250 px. At 1080x1920:
            // 360, 3 columns, no round-up, 360 px.
            int targetSize = 3;
            columnWidth = Math.min(display.getWidth() / targetSize, display.getHeight() / targetSize);
            columnCount = display.getWidth() / columnWidth;
            if (columnCount < display.getWidth() / (double) columnWidth) {
                columnCount += 1;
            }
            columnWidth = display.getWidth() / columnCount;

            // The list's size does not depend on its contents, so RecyclerView can skip
            // re-measuring itself when adapter data changes.
            recyclerView.setHasFixedSize(true);

            switch (layoutType) {
                case LIST_LAYOUT:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case GRID_LAYOUT:
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
            }

            recyclerView.setLayoutManager(layoutManager);
            // columnWidth becomes the thumbnail side length, so every cell is square and the row
            // spans the display width.
            adapter = new PhotoAdapter(this, columnWidth, this);

            if (layoutType == GRID_LAYOUT) {
                // Spacing in pixels is added only in grid mode.
                float spacingInPixels = 4.0F;
                recyclerView.addItemDecoration(new SpacingItemDecoration(this, spacingInPixels));
            }

            recyclerView.setAdapter(adapter);
        }

        // The content ad goes into the layout's contentAdLayout container; onDelayedAdLoad repeats
        // the same load later.
        LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, bottomLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the up/parent navigation target is available is decided by the shared helper.
        return navigationHelper.isReachable(this, "material");
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate; leaving the receiver registered would
        // leak it past the activity.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, bottomLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery194256_activity_title);
    }

    /**
     * The detail class is looked up by name. If it cannot be found, the tap is ignored with no
     * message.
     */
    @Override
    public void onPhotoClick(int position) {
        try {
            Class<?> detailActivityClass = Class.forName("com.lanrelio.newappbebvoo.Gallery194256_Content");
            Intent intent = new Intent(this, detailActivityClass);
            // CLEAR_TOP reuses an existing detail activity in the task and removes any activities
            // above it, instead of stacking another copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The detail screen receives the same adapter position that indexes the photo arrays.
            intent.putExtra("index_position", position);
            IntentLauncher.launch(this, intent);
        } catch (ClassNotFoundException cause) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the wallpaper storage request is handled here; every other code goes to the
        // superclass.
        if (requestCode != PERMISSION_REQUEST_CODE_WALLPAPER) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Only one permission was requested, so only the first result matters. If permission is
        // denied or the result array is empty (a cancelled request), nothing happens.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsWallpaper(pendingPosition);
        }
    }

    /**
     * Loads the list of thumbnail file names from a string array resource once, when the adapter
     * is built, and binds each entry to a square ImageView in a grid cell.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;
        Resources resources;
        String[] photoFiles;

        private ItemClickListener clickListener = null;
        private int thumbnailSize;
        private ImageLoader imageLoader = null;
        /**
         * Thumbnails come from this array, while sharing and wallpaper read
         * Gallery194256_photo_files at the same position. Both arrays must therefore keep the same
         * order and length.
         */
        int photoArrayId = R.array.Gallery194256_photo_index_files;

        public PhotoAdapter(Context context, int thumbnailSize, ItemClickListener clickListener) {
            this.inflater = LayoutInflater.from(context);
            this.imageLoader = ImageLoader.getInstance(context);
            resources = context.getResources();
            photoFiles = resources.getStringArray(photoArrayId);
            this.thumbnailSize = thumbnailSize;
            this.clickListener = clickListener;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false because RecyclerView attaches item views itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
            return new ThumbnailViewHolder(view, thumbnailSize, clickListener);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position) {
            ThumbnailViewHolder holder = (ThumbnailViewHolder) rawHolder;
            if (holder != null && holder.thumbnail != null) {
                // Asset path of the thumbnail for this position, built from the array entry under
                // the gallery's asset folder.
                String imageFile = photoFiles[position];
                String sourcePath = "Gallery194256/gallery_906888_666270_194256/" + imageFile;
                ImageRequest request = new ImageRequest(holder.thumbnail, sourcePath);
                // The tag marks which path the view is waiting for, since recycled holders get
                // rebound to other positions. When load returns a drawable at once, it is shown
                // and the tag is cleared; otherwise the view keeps the tag and the request.
                holder.thumbnail.setTag(sourcePath);
                BitmapDrawable bmp = imageLoader.load(sourcePath, request);
                if (bmp != null) {
                    holder.thumbnail.setImageDrawable(bmp);
                    holder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public final int getItemCount() {
            // The item count comes from the thumbnail array, so every entry produces one cell.
            return photoFiles.length;
        }

        /**
         * Holds one thumbnail cell, reports taps to the activity, and builds the long-press menu
         * for its position.
         */
        public static final class ThumbnailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
            private ItemClickListener clickListener = null;

            public ThumbnailViewHolder(View convertView, int thumbnailSize, ItemClickListener listener) {
                super(convertView);
                this.clickListener = listener;
                convertView.setOnClickListener(this);
                // The long-press menu is attached only when at least one of its actions is
                // enabled.
                if (wallpaperEnabled || shareEnabled) {
                    convertView.setOnCreateContextMenuListener(this);
                }
                this.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
                if (this.thumbnail != null) {
                    // Forces the thumbnail to a square of thumbnailSize pixels regardless of the
                    // entry layout's own sizing.
                    this.thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
                }
            }

            @Override
            public final void onClick(View view) {
                if (clickListener != null) {
                    // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the layout is
                    // changing; the value is passed on unchanged.
                    int position = this.getAdapterPosition();
                    clickListener.onPhotoClick(position);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The adapter position becomes each menu item's id and the action becomes its
                // group id, so onContextItemSelected can recover both from the MenuItem.
                int position = this.getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled) {
                    menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    menu.add(3, position, 0, R.string.photo_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An id of -1 comes from RecyclerView.NO_POSITION, so such items are passed to the
        // superclass instead of being used as an array index.
        int itemId = item.getItemId();
        if (itemId != -1) {
            int position = itemId;
            // Group ids: 1 = set as wallpaper, 3 = share
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        // Both values are stored in fields because the dialog listener and
                        // onRequestPermissionsResult run later and need them.
                        int requestCode = PERMISSION_REQUEST_CODE_WALLPAPER;
                        permissionRequestCode = requestCode;
                        pendingPosition = position;
                        // If permission is already granted, the permission branch is skipped and
                        // the wallpaper is set right away.
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            // True when the user has denied the permission before, so an
                            // explanation dialog is shown before asking again.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                String rationale = getString(R.string.file_save_permission_request);
                                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // Yes asks the system for the permission; No
                                                // dismisses the dialog and drops the action.
                                                ActivityCompat.requestPermissions(Gallery194256.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                break;
                                            default:
                                                return;
                                        }
                                    }
                                };
                                new android.support.v7.app.AlertDialog.Builder(this).setMessage(rationale).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).create().show();
                            } else {
                                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                            }
                            // Returns at once; the wallpaper is set later in
                            // onRequestPermissionsResult, and only if permission is granted.
                            return true;
                        }
                        setAsWallpaper(pendingPosition);
                    }
                    break;
                // No menu item is created with group 2, so this case only consumes the event.
                case 2:
                    break;
                case 3:
                    if (shareEnabled) {
                        Intent chooseAppIntent = null;
                        if (shareEnabled) {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("image/jpeg");
                            // The photo is shared through the app's content provider by appending
                            // the asset path to its authority URI. An empty path means no chooser
                            // is shown, and the event is still reported as handled.
                            String photoPath = getPhotoPath(position);
                            if (photoPath != "") {
                                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.lanrelio.newappbebvoo.provider.FileAssetProvider/" + photoPath));
                                chooseAppIntent = Intent.createChooser(intent, getString(R.string.share_using));
                            }
                        }
                        if (chooseAppIntent != null) {
                            startActivity(chooseAppIntent);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Any handled group consumes the selection, even when nothing was launched.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Returns the full asset path for a position, or an empty string when that array entry is
     * empty. A position outside the array throws ArrayIndexOutOfBoundsException. Example: entry
     * "a.jpg" gives "Gallery194256/gallery_906888_666270_194256/a.jpg".
     */
    private String getPhotoPath(int position) {
        String[] photoFiles = getResources().getStringArray(R.array.Gallery194256_photo_files);
        String photoPath = "";
        if (!"".equals(photoFiles[position])) {
            photoPath = "Gallery194256/gallery_906888_666270_194256/" + photoFiles[position];
        }
        return photoPath;
    }

    /**
     * Sets a photo as wallpaper. On the main branch it copies the asset into public storage, finds
     * or creates its MediaStore entry, and offers an ATTACH_DATA chooser. Direct WallpaperManager
     * calls are used when no chooser target exists, or on older platforms.
     */
    private void setAsWallpaper(int position) {
        if (wallpaperEnabled) {
            // This branch runs on GINGERBREAD and later, or whenever WallpaperSupport asks for the
            // fallback; otherwise the asset stream is written directly further down.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperSupport.needsFallback()) {
                if (!wallpaperEnabled) {
                    return;
                }

                String photoPath = getPhotoPath(position);
                if (photoPath == "") {
                    return;
                }

                Uri wallpaperUri = null;
                // The copy is saved under the base name "wallpaper" with the photo's extension,
                // renamed with a number if that name is taken.
                Uri saved = saveImageToGallery(position, wallpaperEnabled);
                File file = new File(saved.getPath());
                String filePath = file.getAbsolutePath();
                // Looks for an existing MediaStore row whose _data column equals the copied file's
                // path, so repeated requests reuse one entry.
                Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.MediaColumns._ID}, "_data=? ", new String[]{filePath}, null);

                // A match yields a content URI built from the row id. Otherwise a new row is
                // inserted for the file, but only if the copy actually exists on disk.
                if (cursor != null && cursor.moveToFirst()) {
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                    Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    wallpaperUri = Uri.withAppendedPath(baseUri, String.valueOf(id));
                } else {
                    if (file.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.MediaColumns.DATA, filePath);
                        wallpaperUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                }
                // The cursor is closed after both branches, whether or not a row was found.
                if (cursor != null) {
                    cursor.close();
                }

                if (wallpaperUri != null) {
                    // ATTACH_DATA lets the user pick an app to apply the image. The read and write
                    // grants give that app access to the MediaStore URI.
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(wallpaperUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    String appPickerTitle = getString(R.string.set_as_chooser_title);
                    Intent pickerIntent = Intent.createChooser(intent, appPickerTitle);
                    // NEW_TASK lets the chooser start in its own task.
                    pickerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    getActivityTitleForAnalytics();

                    try {
                        // The app chosen sets the wallpaper; its change broadcast shows the toast.
                        wallpaperPending = true;
                        startActivity(pickerIntent);
                        return;
                    } catch (ActivityNotFoundException cause) {
                        if (WallpaperSupport.canCrop()) {
                            WallpaperSupport.startCrop(this);
                            return;
                        }
                        try {
                            if (photoPath != "") {
                                InputStream inputStream = null;
                                try {
                                    wallpaperPending = true;
                                    AssetManager assetManager = getResources().getAssets();
                                    inputStream = assetManager.open(photoPath);
                                    try {
                                        // The stream is closed in finally whether or not setStream
                                        // succeeds.
                                        WallpaperManager.getInstance(this).setStream(inputStream);
                                    } finally {
                                        inputStream.close();
                                    }
                                    getActivityTitleForAnalytics();
                                    return;
                                } catch (IOException ex) {
                                    wallpaperPending = false;
                                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }
                            return;
                        } catch (NullPointerException e) {
                            return;
                        }
                    }
                }
                // No copy could be found or recorded in MediaStore.
                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                return;
            }
            // Older platforms: set the wallpaper directly from the asset stream
            String photoPath = getPhotoPath(position);
            // An empty path means the array entry is blank, so there is nothing to set.
            if (photoPath == "") {
                return;
            }
            // Sets the wallpaper straight from the asset stream. Any IOException clears the
            // pending flag and shows the failure toast.
            try {
                wallpaperPending = true;
                AssetManager assetManager = getResources().getAssets();
                InputStream inputStream = assetManager.open(photoPath);
                try {
                    WallpaperManager.getInstance(this).setStream(inputStream);
                } finally {
                    inputStream.close();
                }
                getActivityTitleForAnalytics();
            } catch (IOException ex) {
                wallpaperPending = false;
                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            }
        }
    }

    private Uri saveImageToGallery(int itemPosition, boolean wallpaper) {
        String photoPath = getPhotoPath(itemPosition);
        File savedFile = null;
        Uri savedFileUri = null;

        if (photoPath == "") {
            return null;
        }

        Uri sourceUri = Uri.parse(photoPath);
        File rootDir, targetDir;
        String fileBaseName, fileExtension;
        if (sourceUri != null) {
            fileBaseName = sourceUri.getLastPathSegment();
            // The extension keeps its dot: "pic.png" gives ".png". The wallpaper branch therefore
            // ends with base "wallpaper" and extension ".png".
            int prefixLength = fileBaseName.lastIndexOf(".");
            fileExtension = fileBaseName.substring(prefixLength);
            if (wallpaper) {
                if (fileBaseName == null || "".equals(fileBaseName)) {
                    fileBaseName = "wallpaper";
                    fileExtension = ".jpg";
                } else {
                    prefixLength = fileBaseName.lastIndexOf(".");
                    fileExtension = fileBaseName.substring(prefixLength);
                    fileBaseName = "wallpaper";
                }
            } else {
                if (fileBaseName == null || "".equals(fileBaseName)) {
                    fileBaseName = "image";
                    fileExtension = ".jpg";
                }
            }

            // FROYO added getExternalStoragePublicDirectory. Earlier platforms build the same
            // Pictures path by hand, and both branches end in the same subfolder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                rootDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                targetDir = new File(rootDir, File.separator + "Best Dating Beboo App New");
            } else {
                targetDir = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES
                        + File.separator + "Best Dating Beboo App New");
            }

            // mkdirs also creates any missing parent directories of the target folder.
            if (!targetDir.exists()) {
                targetDir.mkdirs();
            }

            String targetAbsolutePath = targetDir.getAbsolutePath();
            String targetFileUrl = null;
            if (targetAbsolutePath != null) {
                // Picks a name not yet used in the target folder, so earlier copies are never
                // overwritten.
                targetFileUrl = buildUniqueFileUrl(targetAbsolutePath, fileBaseName, fileExtension);
            }

            savedFile = null;
            savedFileUri = null;
            if (targetFileUrl != null) {
                savedFileUri = Uri.parse(targetFileUrl);
                if (savedFileUri != null) {
                    savedFile = new File(savedFileUri.getPath());
                }
            }
            if (savedFile != null) {
                try {
                    AssetManager assetManager = getResources().getAssets();
                    // openFd works only for assets stored uncompressed in the package. Its
                    // IOException is logged here and the Uri is still returned, so setAsWallpaper
                    // checks file.exists before inserting a MediaStore row.
                    AssetFileDescriptor fileDescriptor = assetManager.openFd(photoPath);
                    copyAssetToFile(fileDescriptor, savedFile);
                    // The media scanner broadcast asks the system to index the new file so gallery
                    // apps can see it.
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, savedFileUri);
                    sendBroadcast(intent);
                } catch (IOException cause) {
                    cause.printStackTrace();
                }
            }
        }

        return savedFileUri;
    }

    private static String buildUniqueFileUrl(String directoryPath, String baseName, String extension) {
        String stem = baseName;
        String suffix = extension;
        String basePath = directoryPath;
        String fileName = stem + suffix;
        File file = new File(basePath, fileName);
        int index = 0;
        while (file.exists()) {
            index += 1;
            fileName = stem + index + suffix;
            file = new File(basePath, fileName);
        }
        return "file://" + basePath + File.separator + fileName;
    }

    /**
     * Copies the asset in 8192-byte chunks through buffered streams. Errors are logged and
     * rethrown to the caller, and the streams are closed in finally.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File targetFile) throws IOException {
        InputStream inStream = null;
        OutputStream outStream = null;

        try {
            byte[] buffer = new byte[8192];
            inStream = new BufferedInputStream(assetFileDescriptor.createInputStream());
            outStream = new BufferedOutputStream(new FileOutputStream(targetFile));
            while (true) {
                int bytesRead = inStream.read(buffer);
                // read returns -1 at end of stream, which ends the copy. A short read writes only
                // the bytes actually read.
                if (bytesRead == -1) {
                    break;
                }
                outStream.write(buffer, 0, bytesRead);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            try {
                if (inStream != null) {
                    inStream.close();
                }
                if (outStream != null) {
                    // Closing the buffered output stream also flushes its last partial buffer to
                    // the file.
                    outStream.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    /**
     * An inner class rather than a static one, so it can read and clear the activity's
     * wallpaperPending flag.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Reacts only while a request from this activity is pending, then clears the flag so
            // one request shows at most one success toast.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }
}
