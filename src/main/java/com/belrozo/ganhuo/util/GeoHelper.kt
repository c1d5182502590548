/*
 * Builds a short text line with the device's last known coordinates, for use as a watermark line.
 * It needs a granted fine or coarse location permission and reads the cached fix from the GPS,
 * network and passive providers without asking for a new one. It keeps the most precise of these
 * fixes and returns null when there is no permission, no LocationManager or no fix.
 */
package com.belrozo.ganhuo.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat

/** 尽力取一次最后已知定位（需已授权）。 */
object GeoHelper {

    fun lastKnownLine(ctx: Context): String? {
        val fine = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        // Either permission is enough to continue.
        if (!fine && !coarse) return null
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
        var best: Location? = null
        for (p in providers) {
            // A provider that throws is skipped and the remaining providers are still tried.
            try {
                val loc = lm.getLastKnownLocation(p) ?: continue
                // The first fix found is kept, and a later one replaces it only if its accuracy
                // radius is positive and smaller.
                if (best == null || (loc.accuracy > 0 && loc.accuracy < best.accuracy)) best = loc
            } catch (_: Exception) {}
        }
        val loc = best ?: return null
        val lat = String.format("%.5f", loc.latitude)
        val lng = String.format("%.5f", loc.longitude)
        return "定位 $lat,$lng"
    }
}
