/*
 * Test-only: Robolectric 4.18.1's ShadowWallpaperManager names this API 36 class in its method
 * signatures, and the SDK 35 framework jar the tests run on lacks it, so without it every
 * WallpaperManager call under Robolectric fails with NoClassDefFoundError. Nothing uses it.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
