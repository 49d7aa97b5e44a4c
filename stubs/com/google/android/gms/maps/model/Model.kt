// Stand-in for the Google Maps SDK's model classes (play-services-maps is not served): only the
// members that MapsActivity calls, holding what they are given.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

/**
 * Holds map coordinates, bounds and markers as given; unlike the SDK, LatLng neither clamps
 * latitude nor wraps longitude.
 */
data class LatLng(val latitude: Double, val longitude: Double)

class LatLngBounds(val southwest: LatLng, val northeast: LatLng) {

    val center: LatLng
        get() = LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + northeast.longitude) / 2)

    class Builder {
        private val points = ArrayList<LatLng>()

        fun include(point: LatLng): Builder {
            points.add(point)
            return this
        }

        fun build(): LatLngBounds {
            check(points.isNotEmpty()) { "no included points" }
            // Min and max ignore the antimeridian, unlike the SDK builder.
            return LatLngBounds(
                LatLng(points.minOf { it.latitude }, points.minOf { it.longitude }),
                LatLng(points.maxOf { it.latitude }, points.maxOf { it.longitude })
            )
        }
    }
}

class BitmapDescriptor(val resourceId: Int)

object BitmapDescriptorFactory {
    fun fromResource(resourceId: Int) = BitmapDescriptor(resourceId)
}

class MarkerOptions {
    var position = LatLng(0.0, 0.0)
        private set
    var title: String? = null
        private set
    var icon: BitmapDescriptor? = null
        private set

    fun position(latLng: LatLng) = apply { position = latLng }
    fun title(title: String?) = apply { this.title = title }
    fun icon(icon: BitmapDescriptor?) = apply { this.icon = icon }
}

class Marker internal constructor(private val map: GoogleMap, val position: LatLng, val title: String?) {
    var tag: Any? = null

    fun showInfoWindow() {
        map.showInfoWindow(this)
    }
}
