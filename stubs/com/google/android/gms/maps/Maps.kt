// Stand-in for the Google Maps SDK (play-services-maps is not served and no map renderer is
// rebuilt): only the members that MapsActivity calls. No map is drawn: SupportMapFragment's view
// lists one tappable view per marker, and shows the InfoWindowAdapter's window on top of it.
package com.google.android.gms.maps

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

/** Where the camera looks; zoom is null when a bounds update leaves it to the view. */
data class CameraUpdate(val target: LatLng, val zoom: Float?)

object CameraUpdateFactory {
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(latLng, zoom)
    /**
     * This stub ignores the padding and leaves the zoom null, only centring on the bounds, whereas
     * the SDK fits the whole bounds inside the view less the padding.
     */
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate(bounds.center, null)
}

class GoogleMap internal constructor(private val view: FrameLayout) {

    interface InfoWindowAdapter {
        fun getInfoWindow(marker: Marker): View?
        fun getInfoContents(marker: Marker): View?
    }

    interface OnInfoWindowClickListener {
        fun onInfoWindowClick(marker: Marker)
    }

    val markers = ArrayList<Marker>()
    var camera: CameraUpdate? = null
        private set
    private var infoWindowAdapter: InfoWindowAdapter? = null
    private var onInfoWindowClickListener: OnInfoWindowClickListener? = null
    private val markerList = LinearLayout(view.context).apply { orientation = LinearLayout.VERTICAL }
    private var infoWindow: View? = null

    init {
        view.addView(markerList)
    }

    fun setInfoWindowAdapter(adapter: InfoWindowAdapter?) {
        infoWindowAdapter = adapter
    }

    fun setOnInfoWindowClickListener(listener: OnInfoWindowClickListener?) {
        onInfoWindowClickListener = listener
    }

    fun moveCamera(update: CameraUpdate) {
        camera = update
    }

    /**
     * This stub sets the camera at once, unlike the SDK, which moves it over time, so tests can
     * read the target straight after the call.
     */
    fun animateCamera(update: CameraUpdate) {
        camera = update
    }

    fun addMarker(options: MarkerOptions): Marker {
        val marker = Marker(this, options.position, options.title)
        markers.add(marker)
        val markerView = TextView(view.context)
        markerView.text = marker.title
        options.icon?.let { markerView.setCompoundDrawablesWithIntrinsicBounds(it.resourceId, 0, 0, 0) }
        markerView.setOnClickListener { marker.showInfoWindow() }
        markerList.addView(markerView)
        return marker
    }

    internal fun showInfoWindow(marker: Marker) {
        infoWindow?.let { view.removeView(it) }
        val window = infoWindowAdapter?.getInfoWindow(marker) ?: infoWindowAdapter?.getInfoContents(marker)
            ?: TextView(view.context).apply { text = marker.title }
        window.setOnClickListener { onInfoWindowClickListener?.onInfoWindowClick(marker) }
        view.addView(window, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        infoWindow = window
    }
}

class SupportMapFragment : Fragment() {

    private var map: GoogleMap? = null
    private val callbacks = ArrayList<OnMapReadyCallback>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = FrameLayout(inflater.context)
        map = GoogleMap(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        callbacks.forEach { it.onMapReady(map!!) }
        callbacks.clear()
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        val ready = map
        if (ready != null && view != null) callback.onMapReady(ready) else callbacks.add(callback)
    }
}
