package uk.ac.mitedor.vikingspoi.util

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import uk.ac.mitedor.vikingspoi.data.MapData

class Feed (private val ctx: Context){

    /**
     * Can be posted up to twice per call: first the saved or bundled copy, then the download.
     */
    private val feed = MutableLiveData<MapData?>()

    fun getFeed(): LiveData<MapData?> {
        // launch this off the main thread
        GlobalScope.launch(Dispatchers.IO){
            try {

                // try to load the last saved version
                val file = File(ctx.filesDir, "feed.obj")
                // The stored copy is shown first so the screen fills before the network answers.
                if(file.exists()){
                    // A copy that can't be read or cast is skipped, so the download below still
                    // replaces it.
                    try {
                        ObjectInputStream(FileInputStream(file)).use { input ->
                            val mapData = input.readObject() as MapData
                            feed.postValue(mapData)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {

                    // no saved version yet - load the bundled asset
                    val iStream = ctx.assets.open("feed.json")
                    val gson = Gson()
                    val mapData = iStream.use { gson.fromJson(InputStreamReader(it, Charsets.UTF_8), MapData::class.java) }
                    // Posted before saving, so the observer doesn't wait on the disk write.
                    feed.postValue(mapData)

                    // save
                    ObjectOutputStream(FileOutputStream(file)).use{ save ->
                        save.writeObject(mapData)
                    }
                }


                // url - this will be online
                val url = URL("https://poi-data.example/app-data/vikings-poi/vikings.json")

                // connect
                val conn = url.openConnection() as HttpsURLConnection
                // Download result replaces feed.obj, so the next launch starts from the newest
                // copy.
                conn.connect()

                // read
                val gson = Gson()
                val reader = InputStreamReader(conn.inputStream, Charsets.UTF_8)
                val downloaded = reader.use { gson.fromJson(it, MapData::class.java) }

                // write data to the live data
                feed.postValue(downloaded)

                // save to an object on the phone
                ObjectOutputStream(FileOutputStream(file)).use{ save ->
                    save.writeObject(downloaded)
                }

            }catch (e:Exception){
                // Errors are only logged. The LiveData keeps whatever was last posted, possibly
                // nothing.
                e.printStackTrace()
            }
        }

        // live data is returned and processed immediately on the main thread, the async action brings the data
        // into the live data when its ready
        return feed
    }


    /**
     * Blocks on the network, so call it off the main thread. It never reads feed.obj and returns
     * null on any failure.
     */
    fun getFeedDirect(): MapData? {

        // location of the saved copy
        val file = File(ctx.filesDir, "feed.obj")


        try {

            // url - this will be online
            val url = URL("https://poi-data.example/app-data/vikings-poi/vikings.json")

            // connect
            val conn = url.openConnection() as HttpsURLConnection
            conn.connect()

            // read
            val gson = Gson()
            val reader = InputStreamReader(conn.inputStream, Charsets.UTF_8)
            val downloaded = reader.use { gson.fromJson(it, MapData::class.java) }


            // save to an object on the phone
            ObjectOutputStream(FileOutputStream(file)).use{ save ->
                save.writeObject(downloaded)
            }

            // return the data
            return downloaded

        }catch (e:Exception){
            e.printStackTrace()
        }

        // return nothing
        return null

    }
}
