/*
 * Extends the base about screen with four unselectable rows in the system_info category and, in
 * onStart, adds lines to supportInfo. The rows show two fixed database version numbers, the Joda
 * time-zone data version and GlobeRenderer's maximum texture size. In onStart the same texture
 * size is appended, then the package name (with a layer ownership result when the package matches
 * exactly), then which wallpaper service is active.
 */
package com.garvatec.android

import android.app.WallpaperManager
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import com.garvatec.android.globe.GlobeRenderer
import com.garvatec.android.license.R
import name.raltelio.common.ui.BaseAboutFragment
import net.danlew.android.joda.JodaTimeAndroid

class SystemInfoFragment : BaseAboutFragment() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)
        // If no category has this key, every addPreference call below is skipped and the rows
        // never appear.
        val category = findPreference<PreferenceCategory>("system_info")

        // Four read-only info rows built the same way; only title, summary and the order
        // differ.
        val p1 = Preference(requireActivity())
        p1.setTitle(R.string.user_db_version_title)
        p1.summary = 1.toString()
        // Rows in a category are sorted by order, so 57 to 59 sit together and 101 comes after
        // them.
        p1.order = 57
        p1.isSelectable = false
        category?.addPreference(p1)

        val p2 = Preference(requireActivity())
        p2.setTitle(R.string.static_db_version_title)
        p2.summary = 3.toString()
        p2.order = 58
        p2.isSelectable = false
        category?.addPreference(p2)

        val p3 = Preference(requireActivity())
        p3.setTitle(R.string.local_tz_version_title)
        p3.summary = JodaTimeAndroid.TZ_DATA_VERSION
        p3.order = 59
        p3.isSelectable = false
        category?.addPreference(p3)

        val p4 = Preference(requireActivity())
        p4.setTitle(R.string.pref_max_texture_title)
        p4.summary = GlobeRenderer.maxTextureSize()
        p4.order = 101
        p4.isSelectable = false
        category?.addPreference(p4)
    }

    override fun onStart() {
        super.onStart()
        // Append handy info to the support details
        var packageName = activity?.packageName
        // Only the package named exactly com.garvatec.android gets the live-layers code
        // appended after a slash.
        if ("com.garvatec.android" == packageName) packageName += "/${activity?.let { LayerOwnership.get(it).isOwned(-5) }}"
        supportInfo
            .append("Max texture:").append("\t\t").append(GlobeRenderer.maxTextureSize()).append("\n")
            .append("Package:").append("\t\t\t").append(packageName).append('\n')

        // wallpaperInfo is null unless a live wallpaper is set, and that case reports "other".
        val wallpaperInfo = WallpaperManager.getInstance(activity)?.wallpaperInfo
        supportInfo
        .append("Wallpaper:").append("\t\t")
        .append(if(wallpaperInfo?.packageName?.startsWith("com.garvatec.android") == true){
            // Every occurrence of "LiveWallpaper" in the service class name is removed, so a
            // service named FooLiveWallpaper is reported as Foo.
            wallpaperInfo.serviceName.replace("LiveWallpaper", "")
        } else "other")
        .append("\n")
    }
}
