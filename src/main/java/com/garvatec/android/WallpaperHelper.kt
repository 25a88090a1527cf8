package com.garvatec.android

import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point

/** What the settings screen and the live wallpapers share. */
object WallpaperHelper {
    /** Actions the live wallpapers redraw on. */
    const val ACTION_UPDATE_ON_DEMAND = "com.garvatec.android.action.MAP_UPDATE_ON_DEMAND"
    const val ACTION_UPDATE_PERIODIC = "com.garvatec.android.action.MAP_UPDATE_PERIODIC"
    const val ACTION_UPDATE_ONE_SHOT = "com.garvatec.android.action.MAP_UPDATE_ONE_SHOT"

    /** Removes the wallpaper if it is one of the app's live wallpapers (or always, with [force]). */
    fun clearWallpaper(context: Context, force: Boolean) {
        val manager = WallpaperManager.getInstance(context)
        if (force || manager.wallpaperInfo?.packageName == context.packageName) manager.clear()
    }

    /** Asks a running live wallpaper of the app to redraw with the current settings. */
    fun refreshWallpaper(context: Context) {
        context.sendBroadcast(Intent(ACTION_UPDATE_ON_DEMAND).setPackage(context.packageName))
    }

    /** True for the actions that make a wallpaper redraw. */
    fun isUpdateAction(action: String?) = action == ACTION_UPDATE_ON_DEMAND || action == ACTION_UPDATE_PERIODIC ||
            action == ACTION_UPDATE_ONE_SHOT || action == Intent.ACTION_TIME_CHANGED

    /**
     * A gray message on black, one line per "\n", centred in a bitmap of [size]; text 12 px per
     * 480 px of height. With an empty size the bitmap just fits the text.
     */
    fun createMessageBitmap(message: String, size: Point): Bitmap {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.GRAY }
        paint.textSize = maxOf(12f, size.y * 12 / 480f)
        val lineHeight = paint.textSize * 1.2f
        val lines = message.split("\n")
        var width = size.x
        var height = size.y
        val startY: Float
        if (width > 0 && height > 0) {
            startY = (height - (lines.size - 1) * lineHeight) / 2
        } else {
            width = maxOf(1, lines.maxOf { Math.round(paint.measureText(it)) })
            height = Math.ceil(lineHeight.toDouble()).toInt() * (lines.size + 1)
            startY = (height - (lines.size - 1) * lineHeight) / 2
        }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
        val canvas = Canvas(bitmap)
        lines.forEachIndexed { i, line -> canvas.drawText(line, (width - paint.measureText(line)) / 2, i * lineHeight + startY, paint) }
        return bitmap
    }
}
