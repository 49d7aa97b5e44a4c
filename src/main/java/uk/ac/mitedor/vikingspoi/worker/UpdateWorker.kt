/*
 * Keeps local copies of the feed's images in app storage through a periodic WorkManager job.
 * createOrCheckRequest enqueues the job once and saves its id in shared preferences. Each run of
 * doWork fetches the feed and hands its image list to downloadImages, which fills the files
 * directory in parallel. An image is copied from the bundled assets when a file of that name ships
 * there and downloaded otherwise, and files already present are skipped.
 */
package uk.ac.mitedor.vikingspoi.worker

import android.content.Context
import androidx.work.Constraints
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import uk.ac.mitedor.vikingspoi.util.Feed
import uk.ac.mitedor.vikingspoi.util.ImageFunctions

class UpdateWorker(private val ctx: Context,params : WorkerParameters) : Worker(ctx,params) {
    override fun doWork(): Result {
        return try {
            val feed = Feed(ctx).getFeedDirect()
            // A null feed is treated as temporary, so the job retries; an exception while fetching
            // the feed fails this run instead.
            if (feed != null) {
                downloadImages(ctx, feed.getImages())
            } else {
                Result.retry()
            }
        } catch (exception:Exception){
            exception.printStackTrace()
            Result.failure()
        }
    }

    companion object {
        /**
         * The stored id stops a second enqueue on later calls, and callers get the same UUID back
         * each time.
         */
        fun createOrCheckRequest(ctx: Context):UUID{
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.UNMETERED)
                .build()
            // Runs every six hours, and only while the network is unmetered.
            val request = PeriodicWorkRequest.Builder(
                UpdateWorker::class.java,
                6, TimeUnit.HOURS)
                .setConstraints(constraints)
                .build()
            val workID = ctx.getSharedPreferences("work", Context.MODE_PRIVATE).getString("workID","") ?: ""
            // A stored id is returned as it stands and the request built above goes unused;
            // UUID.fromString throws if the stored text is not a UUID.
            return if (workID.isNotEmpty()){
                UUID.fromString(workID)
            } else {
                // The id is saved before enqueueing, so the preference and the queued request
                // share one UUID.
                ctx.getSharedPreferences("work", Context.MODE_PRIVATE).edit().putString("workID",request.id.toString()).apply()
                WorkManager.getInstance().enqueue(request)
                request.id
            }
        }
        fun downloadImages(ctx: Context, images: List<String>): ListenableWorker.Result{
            return try {
                // An exception escaping one image's coroutine, such as a failed asset copy,
                // reaches the outer catch and turns the result into retry.
                images.forEachParallel { image ->
                    val filename = ImageFunctions.getFilename(image)
                    val isBundled = ctx.assets.list("")?.toList()?.contains(filename) ?: false
                    val destPath = File(ctx.filesDir, filename)
                    // An existing file is never replaced, so repeated runs fetch only images that
                    // are still missing.
                    if (!destPath.exists()) {
                        // Prefer a bundled asset, otherwise download the image
                        if (isBundled){
                            val ins = ctx.assets.open(filename)
                            val out = FileOutputStream(destPath)
                            ins.use { out.use { ins.copyTo(out) } }
                        } else {
                            try {
                                val url = URL(image)
                                // A URL that is not HTTPS fails this cast and is handled like any
                                // other download failure.
                                val connection = url.openConnection() as HttpsURLConnection
                                connection.connect()
                                val ins = connection.inputStream
                                val out = FileOutputStream(destPath)
                                ins.use { out.use { ins.copyTo(out) } }
                            } catch (ex: Exception) {
                                // A broken download leaves no partial file, so the next run fetches it again.
                                destPath.delete()
                                ex.printStackTrace()
                            }
                        }
                    }
                }
                ListenableWorker.Result.success()
            } catch (exception: Exception) {
                exception.printStackTrace()
                ListenableWorker.Result.retry()
            }
        }
    }
}

// Runs f for every element in its own coroutine and blocks until all have finished
fun <A> Collection<A>.forEachParallel(f: suspend (A) -> Unit) = runBlocking {
    // The coroutines run in GlobalScope on the IO threads, not in the runBlocking scope, so a caller
    // blocking a Default thread can't starve them. Awaiting each one is what makes the call wait
    // and rethrows the first exception to the caller.
    map { GlobalScope.async(Dispatchers.IO) { f(it) } }.forEach { it.await() }
}
