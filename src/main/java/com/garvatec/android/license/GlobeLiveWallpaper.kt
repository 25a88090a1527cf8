package com.garvatec.android.license

import android.app.WallpaperManager
import android.content.Context
import android.service.wallpaper.WallpaperService

/** The globe live wallpaper; its drawing comes with the live-wallpaper issue. */
class GlobeLiveWallpaper : WallpaperService() {

    override fun onCreateEngine() = Engine()

    companion object {
        /** True when this wallpaper is the one set. */
        @JvmStatic
        fun isCurrentWallpaper(context: Context?) =
            WallpaperManager.getInstance(context).wallpaperInfo?.serviceName == GlobeLiveWallpaper::class.java.name
    }
}
