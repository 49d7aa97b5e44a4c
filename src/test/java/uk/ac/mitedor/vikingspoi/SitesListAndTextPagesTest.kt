/*
 * Robolectric tests of the sites list and the two static text screens. The list is filled only
 * when the feed's first emission arrives, so the test waits for its adapter before reading titles.
 * The about and background screens are checked against their string resources.
 */
package uk.ac.mitedor.vikingspoi

import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.ac.mitedor.vikingspoi.data.Annotation

@RunWith(RobolectricTestRunner::class)
class SitesListAndTextPagesTest {

    @Test
    fun sitesListShowsEverySiteAndOpensOne() {
        val activity = Robolectric.buildActivity(SitesListActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.sitesList)
        waitUntil { list.adapter != null }
        assertEquals(listOf("Lindisfarne", "Gosforth Cross", "Jorvik", "Repton"), (0 until list.adapter.count).map { list.adapter.getItem(it) })
        // Position 3 is Repton, id a4, which the map shows no marker for, so only the list reaches
        // it.
        shadowOf(list).performItemClick(3)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ShowItemActivity::class.java.name, started.component!!.className)
        assertEquals("a4", (started.getSerializableExtra("point") as Annotation).clusterAnnotationID)
        assertFalse(started.getBooleanExtra("fromMap", false))
    }

    @Test
    fun aboutAndBackgroundShowTheirTexts() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertEquals(about.getString(R.string.about_text), about.findViewById<TextView>(R.id.aboutText).text.toString())
        val background = Robolectric.buildActivity(ProjectBackgroundActivity::class.java).setup().get()
        assertEquals(background.getString(R.string.project_background_text), background.findViewById<TextView>(R.id.backgroundText).text.toString())
    }
}
