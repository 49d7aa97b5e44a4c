/*
 * Robolectric tests of the Discover map screen, MapsActivity, run against the map classes under
 * stubs, where markers are a list of tappable views and the camera is a recorded CameraUpdate.
 * Each test gets the GoogleMap through mapOf and waits for three markers, one per located site.
 * The bundled feed's fourth site, Repton, gets none. The tests check marker titles and tags,
 * camera placement for all sites and for one, and the info window's click through to the detail
 * screen.
 */
package uk.ac.mitedor.vikingspoi

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.ac.mitedor.vikingspoi.data.Annotation

@RunWith(RobolectricTestRunner::class)
class MapsActivityTest {
    @get:Rule val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * This shadows Kotlin's mapOf inside this class. The map classes call the callback at once
     * when the fragment's view exists, which setup() ensures, so map is set before waitUntil first
     * reads it.
     */
    private fun mapOf(activity: MapsActivity): GoogleMap {
        lateinit var map: GoogleMap
        (activity.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(googleMap: GoogleMap) {
                map = googleMap
            }
        })
        // Markers appear only once the feed's emission has been delivered on the main looper.
        waitUntil { map.markers.size == 3 }
        return map
    }

    @Test
    fun discoverShowsLocatedSitesAndOpensOneFromItsInfoWindow() {
        val activity = Robolectric.buildActivity(MapsActivity::class.java).setup().get()
        val map = mapOf(activity)
        assertEquals(listOf("Lindisfarne", "Gosforth Cross", "Jorvik"), map.markers.map { it.title })
        assertEquals(listOf("a1", "a2", "a3"), map.markers.map { (it.tag as Annotation).clusterAnnotationID })
        // With no zoom given, the camera centres on the bounds of the markers: (55.6690 + 53.9580)
        // / 2 = 54.8135 and (-3.4312 + -1.0800) / 2 = -2.2556.
        assertEquals(CameraUpdate(LatLng((55.6690 + 53.9580) / 2, (-3.4312 + -1.0800) / 2), null), map.camera)

        // The map's view holds the marker list first and any info window after it, so child 2 of
        // that list is the third marker, Jorvik.
        val markerViews = activity.findViewById<ViewGroup>(R.id.map).getChildAt(0) as ViewGroup
        markerViews.getChildAt(2).performClick()
        val window = activity.findViewById<TextView>(R.id.infoPointTitle)
        assertEquals("Jorvik", window.text.toString())
        window.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ShowItemActivity::class.java.name, started.component!!.className)
        assertEquals("a3", (started.getSerializableExtra("point") as Annotation).clusterAnnotationID)
        assertTrue(started.getBooleanExtra("fromMap", false))
    }

    @Test
    fun aFeedWithNoLocatedSitesLeavesTheMapAsItWas() {
        val server = startServer(folder.root)
        // The server's feed is overwritten with one that has no regions.
        File(folder.root, "app-data/vikings-poi/vikings.json").writeText("{\"regions\":[]}")
        try {
            val map = mapOf(Robolectric.buildActivity(MapsActivity::class.java).setup().get())
            val camera = map.camera
            // The download is posted before it is saved, so once saved its emission is delivered.
            waitUntil { runCatching { readSavedFeed().regions!!.isEmpty() }.getOrDefault(false) }
            // This delivers the posted emission. The checks then show that an empty feed neither
            // cleared the markers nor moved the camera.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(3, map.markers.size)
            assertEquals(camera, map.camera)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun mapOnOneSiteZoomsToItAndOpensItsWindowASecondLater() {
        val intent = Intent(app, MapsActivity::class.java).putExtra("annotationId", "a2")
        val activity = Robolectric.buildActivity(MapsActivity::class.java, intent).setup().get()
        val map = mapOf(activity)
        // A single site gets zoom 16 centred on its own position, unlike the bounds update used
        // for all sites.
        assertEquals(CameraUpdate(LatLng(54.4197, -3.4312), 16f), map.camera)
        // The info window is posted with a one-second delay, so it stays absent until the looper's
        // clock advances by a second.
        assertNull(activity.findViewById(R.id.infoPointTitle))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("Gosforth Cross", activity.findViewById<TextView>(R.id.infoPointTitle).text.toString())
    }
}
