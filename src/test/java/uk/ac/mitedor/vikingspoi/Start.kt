package uk.ac.mitedor.vikingspoi

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.InitializationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start under Robolectric, its host here (mvn -q test -Dtest=Start): installs the
 * manifest's InitializationProvider as Android does at app start, launches the manifest's launcher
 * activity and prints what the home screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val home = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(home, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("${activity.title} (${home.simpleName})")
        show(activity.window.decorView)
    }

    private fun show(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotEmpty()) println("  [${view.javaClass.simpleName}] ${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { show(view.getChildAt(it)) }
    }
}
