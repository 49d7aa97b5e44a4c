/*
 * Turns an image path into a file name and loads that file from the app's files directory as a
 * drawable.
 */
package uk.ac.mitedor.vikingspoi.util

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import java.io.File

class ImageFunctions{
    companion object {

        fun getFilename(image:String) : String{
            // The greedy pattern removes everything up to the last slash, so "a/b/c.png" becomes
            // "c.png".
            return Regex(".*/").replace(image, "")
        }

        fun getDrawable(ctx: Context, image:String) : Drawable?{
            return BitmapDrawable.createFromPath(File(ctx.filesDir, getFilename(image)).absolutePath)
        }

    }
}
