package android.app.wallpaper;

/**
 * Stand-in for the Android 16 class that Robolectric 4.18.1's ShadowWallpaperManager names in its
 * members. The SDK 35 jar the tests run on lacks it, so without it WallpaperManager cannot load.
 * Only its name is needed; nothing on SDK 35 makes one.
 */
public final class WallpaperDescription {
}
