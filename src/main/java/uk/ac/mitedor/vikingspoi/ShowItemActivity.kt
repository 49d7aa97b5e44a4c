/*
 * Shows one point of interest taken from the launching intent: its title, the first asset's HTML
 * description with working links, and a swipeable strip of its images with one dot per page. The
 * nested pager adapter makes a page for each asset that has an image and works out each page's
 * on-screen height. When a page is selected, the activity animates the pager to that height and
 * moves the selected dot. Tapping an image shows it zoomed over a fade layer until the close
 * button hides it again, and the map button either goes back to the map or opens it on this point.
 */
package uk.ac.mitedor.vikingspoi

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.get
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import kotlinx.android.synthetic.main.activity_show_item.*

import uk.ac.mitedor.vikingspoi.data.Annotation
import uk.ac.mitedor.vikingspoi.util.ImageFunctions

class ShowItemActivity : AppCompatActivity() {

    private lateinit var annotation: Annotation
    private var fromMap = false
    private lateinit var scrollLayoutParams: ConstraintLayout.LayoutParams
    private lateinit var viewPagerAdapter: ImagePagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_item)
        overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out)

        // The cast throws if the "point" extra is missing or is not an Annotation, so callers must
        // always supply it.
        this.annotation = this.intent.getSerializableExtra("point") as Annotation
        this.fromMap = this.intent.getBooleanExtra("fromMap", false)

        this.viewPagerAdapter = ImagePagerAdapter(showPhoto = {
            showPhoto(it)
        }, annotation = this.annotation)

        imageScroll.adapter = viewPagerAdapter


        pointTitle.text = this.annotation.clusterAnnotationTitle
        // Only the first asset's description is shown. A null or empty list or a null entry shows
        // empty text.
        pointText.text = fromHtml(this.annotation.clusterAnnotationAssets?.getOrNull(0)?.clusterAnnotationAssetDescription ?: "")

        // The listener reads the lateinit scrollLayoutParams, which is assigned further down in
        // onCreate, before the user can select any page.
        imageScroll.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
                //nothing to do here
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                //nothing to do here
            }

            override fun onPageSelected(position: Int) {
                // Animates the pager from its current height to the new page's height. For
                // example, on a 1080 px wide screen with density 2, a 540×360 image scales by 2 to
                // 720 px, plus 28 px, giving 748.
                val anim = ValueAnimator.ofInt(scrollLayoutParams.height, viewPagerAdapter.getItemHeight(this@ShowItemActivity, position))
                anim.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                    override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
                        val value = valueAnimator.animatedValue as Int
                        scrollLayoutParams.height = value
                        imageScroll.layoutParams = scrollLayoutParams
                    }
                })

                anim.duration = 250
                anim.start()
                // Dot index i matches page i because the dots are added in page order below.
                for(i in 0 until viewPagerAdapter.count) {
                    dotHolder[i].isSelected = i == position
                }
            }

        })

        scrollLayoutParams = imageScroll.layoutParams as ConstraintLayout.LayoutParams
        // Sizes the pager for the first page before layout, so there is no animation on entry.
        scrollLayoutParams.height = viewPagerAdapter.getItemHeight(this, 0)

        // Creates one dot per page. The loop runs from 1, so dot 1 (child index 0) is the one
        // marked for the first page.
        for(i in 1 .. viewPagerAdapter.count) {
            val dot = ImageView(this)
            dot.setImageResource(R.drawable.dot_states)
            dot.isSelected = i == 1
            dotHolder.addView(dot)
        }

        viewOnMapBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // When the map opened this screen, going back returns to it rather than stacking a
                // second map on top.
                if(fromMap) {
                    onBackPressed()
                } else {
                    val intent = Intent(this@ShowItemActivity, MapsActivity::class.java)
                    intent.putExtra("annotationId", annotation.clusterAnnotationID)
                    startActivity(intent)
                }
            }
        })

        closeBtn.setOnClickListener(object:View.OnClickListener{
            override fun onClick(view: View) {
                photoView.visibility = View.GONE
                photoFade.visibility = View.GONE
                closeBtn.visibility = View.GONE
            }
        })

        pointText.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The exit animation mirrors the slide-in used in onCreate.
        overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_right)
    }

    private fun showPhoto(drawable: Drawable?) {
        photoFade.visibility = View.VISIBLE
        photoView.setImageDrawable(drawable)
        if (drawable != null) {
            // Zooms to 1.5 around the image's centre and animates the change.
            photoView.setScale(1.5f, drawable.intrinsicWidth / 2.0f, drawable.intrinsicHeight / 2.0f, true)
        }
        photoView.visibility = View.VISIBLE
        closeBtn.visibility = View.VISIBLE
    }

    private fun fromHtml(html: String): CharSequence {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            trimTrailingWhitespace(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY))
        } else {
            trimTrailingWhitespace(Html.fromHtml(html))
        }
    }

    /**
     * Html.fromHtml can leave trailing newlines, for example from closing paragraphs, which would
     * add blank space under the text. If the text is all whitespace, i ends at -1 and the result
     * is empty.
     */
    private fun trimTrailingWhitespace(source: Spanned?): Spanned {
        if (source == null) return SpannableString("")

        // walk back from the end to the last non-whitespace character
        var i = source.length

        while (--i >= 0 && Character.isWhitespace(source[i])) {
        }

        // The subsequence keeps the spans inside the kept range, so the links still work.
        return SpannableString(source.subSequence(0, i + 1))
    }

    class ImagePagerAdapter(private val showPhoto: (Drawable?) -> Unit,
                            private val annotation: Annotation) : PagerAdapter() {
        // Only assets with an image get a page, so pages index this list, not all the assets.
        private val imageAssets = annotation.clusterAnnotationAssets?.filter { it?.clusterAnnotationAssetImage?.isNotEmpty() ?: false }

        /**
         * Returns the image height scaled to the full screen width plus 14 dp, or 0 if the
         * drawable can't be loaded. A position with no asset falls back to "undefined.png".
         */
        fun getItemHeight(ctx: Context, position: Int): Int {

            val drawable = ImageFunctions.getDrawable(ctx, imageAssets?.getOrNull(position)?.clusterAnnotationAssetImage ?: "undefined.png")
            if(drawable != null) {
                val scale = ctx.resources.displayMetrics.widthPixels.toFloat() / drawable.intrinsicWidth
                val height = (drawable.intrinsicHeight * scale).toInt()
                return height + (14 * ctx.resources.displayMetrics.density).toInt()
            }
            return 0
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {

            val imageView = ImageView(container.context)
            imageView.setBackgroundResource(R.color.black)
            // Adds 1.5 dp of padding above and below, truncated to whole pixels.
            imageView.setPadding(0,(container.context.resources.displayMetrics.density * 1.5).toInt(),0,(container.context.resources.displayMetrics.density * 1.5).toInt())
            val drawable = ImageFunctions.getDrawable(container.context, imageAssets?.getOrNull(position)?.clusterAnnotationAssetImage ?: "undefined.png")
            imageView.setImageDrawable(drawable)
            imageView.adjustViewBounds = true
            container.addView(imageView)

            // This has to come after addView, because addView gives the image view default layout
            // params when it has none. Before that, layoutParams would be null.
            imageView.layoutParams.width = container.context.resources.displayMetrics.widthPixels
            imageView.setOnClickListener(object: View.OnClickListener{
                override fun onClick(view: View) {
                    // Passes the same drawable already shown on the page, so it is not loaded a
                    // second time.
                    showPhoto(drawable)
                }
            })

            return imageView
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            // instantiateItem returns the view itself as the page key, so a plain equality check
            // is enough.
            return `object` == view
        }

        override fun getCount(): Int {
            return imageAssets?.size ?: 0
        }

        /**
         * Removes the view that instantiateItem added for this position.
         */
        override fun destroyItem(container: View, position: Int, `object`: Any) {
            (container as ViewGroup).removeView(`object` as View)
        }

    }
}
