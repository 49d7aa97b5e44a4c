package uk.ac.mitedor.vikingspoi

import android.os.Looper
import com.google.gson.Gson
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.ObjectInputStream
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import uk.ac.mitedor.vikingspoi.data.MapData

/** Runs the main looper until done() holds, as the screen would while background work ends. */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

fun bundledFeed(): String = RuntimeEnvironment.getApplication().assets.open("feed.json").reader().readText()

fun parseFeed(json: String): MapData = Gson().fromJson(json, MapData::class.java)

/** The feed the app saved in feed.obj. */
fun readSavedFeed() = ObjectInputStream(File(RuntimeEnvironment.getApplication().filesDir, "feed.obj").inputStream()).use { it.readObject() as MapData }

/** The feed host's newer feed: the bundled one with Jorvik renamed York and its photo york.png, which assets lack. */
fun serverFeed(): String = bundledFeed().replace("\"Jorvik\"", "\"York\"").replace("jorvik.png", "york.png")

/** Starts the stand-in server on folder, serving serverFeed() and york.png at the feed host's paths. */
fun startServer(folder: File): HttpsServer {
    val dir = File(folder, "app-data/vikings-poi").apply { mkdirs() }
    File(dir, "vikings.json").writeText(serverFeed())
    RuntimeEnvironment.getApplication().assets.open("jorvik.png").use { it.copyTo(File(dir, "york.png").outputStream()) }
    return StubServer.start(folder, File(folder, "survey.txt"))
}
