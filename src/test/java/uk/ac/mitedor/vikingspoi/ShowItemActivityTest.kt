/*
 * Robolectric tests of the site detail screen, ShowItemActivity: its title and linked text, the
 * image pager with one dot per page, photo zoom, and the View on map button, whose action depends
 * on the "fromMap" extra. open first runs UpdateWorker.downloadImages over the bundled feed's
 * images. It then starts the screen with a serialized Annotation under "point", so the image files
 * are prepared before the pager loads them.
 */
package uk.ac.mitedor.vikingspoi

import android.content.Intent
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.ac.mitedor.vikingspoi.data.Annotation
import uk.ac.mitedor.vikingspoi.data.ClusterAnnotationAsset
import uk.ac.mitedor.vikingspoi.worker.UpdateWorker

@RunWith(RobolectricTestRunner::class)
class ShowItemActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is the bundled feed's first site, with id a1.
     */
    private val lindisfarne = parseFeed(bundledFeed()).regions!![0].clusters!![0].annotations!![0]

    private fun open(fromMap: Boolean, point: Annotation = lindisfarne): ShowItemActivity {
        UpdateWorker.downloadImages(app, parseFeed(bundledFeed()).getImages())
        val intent = Intent(app, ShowItemActivity::class.java).putExtra("point", point).putExtra("fromMap", fromMap)
        return Robolectric.buildActivity(ShowItemActivity::class.java, intent).setup().get()
    }

    @Test
    fun detailShowsTextPhotosAndDotsAndZoomsAPhoto() {
        val activity = open(fromMap = false)
        assertEquals("Lindisfarne", activity.findViewById<TextView>(R.id.pointTitle).text.toString())
        val text = activity.findViewById<TextView>(R.id.pointText)
        // The HTML renders to plain text, with "Read more" carrying the single link.
        assertEquals("Island monastery raided in 793. Read more", text.text.toString())
        assertEquals("https://example.org/lindisfarne", (text.text as Spanned).getSpans(0, text.length(), URLSpan::class.java).single().url)
        assertTrue(text.movementMethod is LinkMovementMethod)

        val pager = activity.findViewById<ViewPager>(R.id.imageScroll)
        val adapter = pager.adapter as ShowItemActivity.ImagePagerAdapter
        assertEquals(2, adapter.count)
        assertTrue(adapter.getItemHeight(activity, 0) > 0)
        // The pager's height is set to the first page's computed height.
        assertEquals(adapter.getItemHeight(activity, 0), pager.layoutParams.height)
        val dots = activity.findViewById<LinearLayout>(R.id.dotHolder)
        // Selection follows the current page: the first dot at start, the second after moving to
        // page 1.
        assertEquals(listOf(true, false), (0 until dots.childCount).map { dots.getChildAt(it).isSelected })
        pager.currentItem = 1
        assertEquals(listOf(false, true), (0 until dots.childCount).map { dots.getChildAt(it).isSelected })

        val zoomViews = listOf(R.id.photoView, R.id.photoFade, R.id.closeBtn).map { activity.findViewById<View>(it) }
        // Clicking a page opens the zoom overlay. The close button then hides all three of its
        // views.
        pager.getChildAt(0).performClick()
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE), zoomViews.map { it.visibility })
        activity.findViewById<View>(R.id.closeBtn).performClick()
        assertEquals(listOf(View.GONE, View.GONE, View.GONE), zoomViews.map { it.visibility })

        activity.findViewById<View>(R.id.viewOnMapBtn).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MapsActivity::class.java.name, started.component!!.className)
        // Opened from the list, View on map starts the map with this site's id, which zooms the
        // map to it.
        assertEquals("a1", started.getStringExtra("annotationId"))
    }

    @Test
    fun pagesShowOnlyImageAssetsInOrderAndDropSwipedAwayViews() {
        val images = listOf("lindisfarne", "lindisfarne_priory", "gosforth_cross", "jorvik", "repton")
        // An asset with an empty image name must get no page.
        val textOnly = ClusterAnnotationAsset("<p>Text only</p>", "a1-0", "")
        // copy replaces only the assets and keeps the site's id and title.
        val point = lindisfarne.copy(clusterAnnotationAssets = listOf(textOnly) + images.map { ClusterAnnotationAsset("", it, "$it.png") })
        val activity = open(fromMap = false, point = point)
        val pager = activity.findViewById<ViewPager>(R.id.imageScroll)
        val adapter = pager.adapter as ShowItemActivity.ImagePagerAdapter
        // Heights follow each image's shape: jorvik 60x30 < lindisfarne, repton 60x40 < gosforth 50x50 < priory 40x60.
        val heights = images.indices.map { adapter.getItemHeight(activity, it) }
        // Sorting indices by height gives jorvik (3), lindisfarne (0), repton (4), gosforth (2),
        // then priory (1). If the text-only asset were paged, every index would be off by one.
        assertEquals(listOf(3, 0, 4, 2, 1), heights.indices.sortedBy { heights[it] })
        pager.currentItem = 4
        pager.currentItem = 0
        // Jumping to the last page and back leaves only pages 0 and 1 attached, so views swiped
        // out of range are destroyed.
        assertEquals(2, pager.childCount)
    }

    @Test
    fun viewOnMapGoesBackWhenOpenedFromTheMap() {
        val activity = open(fromMap = true)
        activity.findViewById<View>(R.id.viewOnMapBtn).performClick()
        // Opened from the map, the button finishes the screen instead of starting another map.
        assertTrue(activity.isFinishing)
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }
}
