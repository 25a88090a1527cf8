package com.garvatec.android

import android.app.WallpaperManager
import android.content.Context
import android.content.Intent

/** What the settings screen asks of the app's live wallpapers. */
object WallpaperHelper {
    /** Action the live wallpapers take as "settings changed, redraw". */
    const val ACTION_REFRESH = "com.garvatec.android.action.REFRESH_WALLPAPER"

    /** Removes the wallpaper if it is one of the app's live wallpapers (or always, with [force]). */
    fun clearWallpaper(context: Context, force: Boolean) {
        val manager = WallpaperManager.getInstance(context)
        if (force || manager.wallpaperInfo?.packageName == context.packageName) manager.clear()
    }

    /** Asks a running live wallpaper of the app to redraw with the current settings. */
    fun refreshWallpaper(context: Context) {
        context.sendBroadcast(Intent(ACTION_REFRESH).setPackage(context.packageName))
    }
}
