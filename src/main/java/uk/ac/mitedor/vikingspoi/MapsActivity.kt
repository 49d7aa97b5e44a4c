/*
 * Shows every located feed annotation as a map marker and opens a detail screen when a marker's
 * info window is tapped. onCreate reads an optional target annotation ID from the intent and
 * requests the map. onMapReady then registers this activity as info window adapter and click
 * listener and observes the feed. Without a target, the camera starts on a fixed view and then
 * fits all markers; with one, it jumps to that annotation's marker and opens its window. Each
 * marker carries its Annotation as tag, which the click handler passes on.
 */
package uk.ac.mitedor.vikingspoi

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import uk.ac.mitedor.vikingspoi.data.Annotation
import uk.ac.mitedor.vikingspoi.util.Feed

class MapsActivity : AppCompatActivity(), OnMapReadyCallback, GoogleMap.InfoWindowAdapter, GoogleMap.OnInfoWindowClickListener {

    private lateinit var mMap: GoogleMap
    /**
     * Null unless the intent carried "annotationId"; it decides between fitting all markers and
     * zooming to one.
     */
    private var zoomToAnnotation: String? = null
    /**
     * Markers added so far, each tagged with its Annotation; the cast in the lookup below relies
     * on that tag.
     */
    private val markers = ArrayList<Marker>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maps)
        // Slides in from the right while the previous screen fades; onBackPressed plays the
        // reverse.
        overridePendingTransition(
            R.anim.slide_in_right,
            android.R.anim.fade_out
        )

        zoomToAnnotation = intent.getStringExtra("annotationId")

        val mapFragment = supportFragmentManager
            .findFragmentById(R.id.map) as SupportMapFragment
        // All map work waits for onMapReady, which receives the map once it is ready.
        mapFragment.getMapAsync(this)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap

        googleMap.setInfoWindowAdapter(this)
        googleMap.setOnInfoWindowClickListener(this)

        if (zoomToAnnotation == null) {
            // Fixed starting view used only without a target; the feed observer later animates to
            // the markers' bounds.
            val ofl = LatLng(54.07083, -3.09853)
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ofl, 8.2f))
        }

        val feed = Feed(this).getFeed()
        feed.observe(this, Observer {
            val mapBounds = LatLngBounds.Builder()
            var hasBounds = false

            // Walks regions, clusters and annotations, skipping null lists, null entries and
            // annotations without centreCoordinate.
            it?.regions?.filterNotNull()?.forEach { region ->
                region.clusters?.filterNotNull()?.forEach { cluster ->
                    cluster.annotations?.filterNotNull()?.forEach { annotation ->
                        annotation.centreCoordinate?.let { coordinates ->
                            val latLng = LatLng(coordinates.latitude.toDouble(), coordinates.longitude.toDouble())
                            val markerOptions = MarkerOptions()
                                .position(latLng)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.pointer))
                                .title(annotation.clusterAnnotationTitle)

                            // Bounds include every located annotation, including those whose
                            // marker already exists, so the fit covers the whole feed.
                            mapBounds.include(latLng)
                            hasBounds = true

                            // Markers are kept across emissions and matched by annotation ID, so a
                            // repeated emission adds no duplicates and annotations sharing a title
                            // each get one.
                            val existingMarker = markers.firstOrNull {
                                (it.tag as Annotation).clusterAnnotationID == annotation.clusterAnnotationID
                            }

                            if (existingMarker == null) {
                                val addedMarker = googleMap.addMarker(markerOptions)
                                // The tag serves both the ID lookup above and onInfoWindowClick.
                                addedMarker.tag = annotation
                                markers.add(addedMarker)

                                // The zoom runs only when the target's marker is first added.
                                if (zoomToAnnotation != null && zoomToAnnotation == annotation.clusterAnnotationID) {
                                    googleMap.moveCamera(
                                        CameraUpdateFactory.newLatLngZoom(
                                            addedMarker.position,
                                            16f
                                        )
                                    )

                                    // The window opens 1000 ms later on the main looper, after the
                                    // marker is added and the camera has moved.
                                    Handler(mainLooper).postDelayed({
                                        addedMarker.showInfoWindow()
                                    }, 1000)
                                }
                            }
                        }
                    }
                }
            }

            // build() throws IllegalStateException if no coordinate was included, for example when
            // the feed has no located annotations, so such a feed leaves the camera as it is.
            val bounds = if (hasBounds) mapBounds.build() else null
            // Padding is 48 density-independent pixels in pixels, e.g. density 2.0 gives 96 px.
            // With a target the fit is skipped, so the zoom of 16 stays.
            if (zoomToAnnotation == null && bounds != null) {
                googleMap.animateCamera(
                    CameraUpdateFactory.newLatLngBounds(
                        bounds,
                        (resources.displayMetrics.density * 48).toInt()
                    )
                )
            }

        })
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(android.R.anim.fade_in,
            R.anim.slide_out_right)
    }

    /**
     * A non-null view here replaces the whole default window, so getInfoContents is not consulted;
     * the window shows only the marker title.
     */
    override fun getInfoWindow(marker: Marker): View? {
        val info = layoutInflater.inflate(R.layout.info_window, null, false)
        info.findViewById<TextView>(R.id.infoPointTitle).text = marker.title

        return info
    }

    /**
     * The cast relies on the Annotation tag set when the marker was added.
     */
    override fun onInfoWindowClick(marker: Marker) {
        val intent = Intent(this, ShowItemActivity::class.java)
        intent.putExtra("point", marker.tag as Annotation)
        intent.putExtra("fromMap", true)
        startActivity(intent)
    }

    /**
     * Reached only when getInfoWindow returns null, which it does not.
     */
    override fun getInfoContents(marker: Marker): View? {
        return null
    }
}
