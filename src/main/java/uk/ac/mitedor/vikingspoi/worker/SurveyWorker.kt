/*
 * Sends one survey answer to a fixed HTTPS endpoint as a form-encoded POST, run as a WorkManager
 * background job. doWork reads the two input values and passes them to upload, which uses
 * getPostDataString to build the request body; if upload returns false, WorkManager retries the
 * job later.
 */
package uk.ac.mitedor.vikingspoi.worker

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.OutputStreamWriter
import java.net.URL
import java.net.URLEncoder
import java.util.HashMap
import javax.net.ssl.HttpsURLConnection

class SurveyWorker(ctx : Context, private val params: WorkerParameters) : Worker(ctx, params) {

    override fun doWork(): Result {
        // Missing inputs default to not visited and empty text, so the job still sends a request
        // instead of failing.
        val visited  = params.inputData.getBoolean("visited",false)
        val text = params.inputData.getString("text") ?: ""
        return if(upload(visited,text)) Result.success() else Result.retry()
    }

    private fun upload(visited:Boolean, text: String):Boolean{
        return try {
            val url = URL("https://appadmin.example/appdb/vikings/survey/insert")
            val connection = url.openConnection() as HttpsURLConnection
            connection.doInput = true
            connection.doOutput = true
            connection.requestMethod = "POST"
            val data = hashMapOf<String, String>()
            data["visited"] = if (visited) "Yes" else "No"
            data["enhanced"] = text

            connection.outputStream.writer(Charsets.UTF_8).use { outputStreamWriter: OutputStreamWriter ->
                outputStreamWriter.write(this.getPostDataString(data))
            }
            connection.connect()
            // Only status 200 counts as success; any other code, or any exception, makes doWork
            // return retry.
            return connection.responseCode==200
        } catch (exception: Exception) {
            exception.printStackTrace()
            false
        }
    }

    private fun getPostDataString(params: HashMap<String, String>): String {
        // Joins URL-encoded key=value pairs with "&" in the map's iteration order; for example,
        // visited→Yes and enhanced→"a b" give visited=Yes and enhanced=a+b joined by one "&". An
        // empty map gives an empty string.
        var result = ""
        var first = true
        for ((key, value) in params) {
            result += if (first){
                ""
            } else {
                "&"
            }
            first = false
            result += URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8")
        }

        return result
    }
}
