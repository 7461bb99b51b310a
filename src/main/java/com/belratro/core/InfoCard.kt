/*
 * Shows a key–value list inside a bordered Material card, with an optional icon or label pinned to
 * the top-right corner. The constructor reads the dark-mode flag, the top-right icon and the
 * top-right text from XML attributes, then sets colours, radius, stroke and padding. setValues
 * then builds a ConstraintLayout from a map: keys form the left column and values form one column
 * that starts at the end of the longest key. Each row is placed below the previous row's value, so
 * a value that wraps onto several lines pushes the next row down.
 */
package com.belratro.core

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.google.android.material.card.MaterialCardView

class InfoCard
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : MaterialCardView(context, attrs, defStyleAttr) {

    // Drawable resource id from the topRightIcon attribute; 0 when the attribute is absent, which
    // setValues treats as "no icon".
    private val topRightIcon: Int
    private val topRightText: String?

    val topRightIconId: Int
    // Both ids are generated once per card, so the right anchor chosen in setValues is the same id
    // given to the icon or text view it creates.
    val topRightTextId: Int

    // Holds a colour resource id, not a colour value; every use resolves it with context.getColor.
    private val textColor: Int

    init {
        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)

        val ta = context.obtainStyledAttributes(attrs, R.styleable.InfoCard)
        val darkMode = ta.getBoolean(R.styleable.InfoCard_darkMode, false)
        topRightIcon = ta.getResourceId(R.styleable.InfoCard_topRightIcon, 0)
        topRightText = ta.getString(R.styleable.InfoCard_topRightText)
        ta.recycle()

        // Ids
        topRightIconId = View.generateViewId()
        topRightTextId = View.generateViewId()

        // Material card view settings
        setCardBackgroundColor(ContextCompat.getColor(context, if (darkMode) R.color.dark_blue else R.color.white))
        // dp values are truncated to whole pixels, e.g. 3 at density 2.625 gives 7, not 7.875.
        radius = 8.dp.toFloat()
        strokeColor = ContextCompat.getColor(context, if (darkMode) R.color.white else R.color.dark_blue_trans)
        strokeWidth = 1.dp
        cardElevation = 0.dp.toFloat()
        setContentPadding(16.dp, 16.dp, 16.dp, 16.dp)

        // Text color
        textColor = if (darkMode) R.color.white else R.color.dark
    }

    // Adds a new ConstraintLayout to the card on each call. Views for all keys are added first,
    // then views for all values, then the optional icon and text. The map's iteration order sets
    // the row order.
    @SuppressLint("ResourceType")
    fun setValues(data: Map<String, String>) {
        val inner = ConstraintLayout(context)
        inner.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)

        // The icon wins when both an icon and text are set, so values then end at the icon's
        // start.
        val rightAnchorId = when {
            topRightIcon != 0 -> topRightIconId
            topRightText != null -> topRightTextId
            else -> null
        }

        // Throws NoSuchElementException for an empty map. Seeding with the first key also
        // guarantees that longestKeyId is set on the first loop pass.
        var longestKey = data.keys.first()
        var longestKeyId: Int? = null
        var prevId: Int? = null

        val ids = linkedMapOf<String, Int>()
        val valueIds = linkedMapOf<String, Int>()

        // Value ids must exist before the key loop, because each key records its own value's id as
        // the top anchor for the next key.
        for (key in data.keys) {
            valueIds[key] = View.generateViewId()
        }

        // Keys
        for (key in data.keys) {
            val keyTextView = TextView(context).apply {
                id = View.generateViewId()

                // With >= a later key wins ties. For example, with keys "Size" and "Colour", the
                // 6-letter "Colour" beats "Size", and every value starts after "Colour".
                if (key.length >= longestKey.length) {
                    longestKey = key
                    longestKeyId = id
                }

                text = key

                // The 24dp end padding is the gap between the longest key and the value column.
                setPadding(0, 0, 24.dp, 0)

                // The first key is pinned to the parent's top and each later key sits under the
                // previous row's value view.
                prevId
                    ?.let {
                        val p = ConstraintLayout.LayoutParams(
                            ConstraintLayout.LayoutParams.WRAP_CONTENT,
                            ConstraintLayout.LayoutParams.WRAP_CONTENT
                        )

                        p.topToBottom = it
                        p.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                        p.topMargin = 0.dp
                        layoutParams = p
                    }
                    ?: run {
                        val p = ConstraintLayout.LayoutParams(
                            ConstraintLayout.LayoutParams.WRAP_CONTENT,
                            ConstraintLayout.LayoutParams.WRAP_CONTENT
                        )
                        p.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                        p.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                        p.topMargin = 0
                        layoutParams = p
                    }

                setTypeface(ResourcesCompat.getFont(context, R.font.nunito_sans)!!, Typeface.NORMAL)
                setTextColor(context.getColor(textColor))
                textSize = 16F
            }

            ids[key] = keyTextView.id
            // Anchoring to the value rather than the key lets a multi-line value set the row
            // height.
            prevId = valueIds[key]

            inner.addView(keyTextView)
        }

        // Value
        data.forEach { (key, value) ->
            val valueTextView = TextView(context).apply {
                id = valueIds[key]!!
                text = value

                // A match-constraint width: the value fills the space between the longest
                // key's end and the top-right anchor or the parent's end.
                layoutParams = ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_CONSTRAINT,
                    ConstraintLayout.LayoutParams.WRAP_CONTENT
                )
                    .apply {
                        // Top-aligned with its own key; the 3dp top margin below nudges the value
                        // down against it.
                        topToTop = ids[key]!!
                        // Safe to force here, because the first key always sets longestKeyId.
                        startToEnd = longestKeyId!!

                        if (rightAnchorId != null) {
                            endToStart = rightAnchorId
                        } else {
                            endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                        }

                        topMargin = 3.dp
                    }

                setTypeface(ResourcesCompat.getFont(context, R.font.neulis)!!, Typeface.NORMAL)
                setTextColor(context.getColor(textColor))
                textSize = 16F
            }

            inner.addView(valueTextView)
        }

        // Icon
        if (topRightIcon != 0) {
            val topRightImageView = ImageView(context).apply {
                id = topRightIconId
                // Set as a background, so with wrap_content the view takes the drawable's
                // intrinsic size.
                background = context.getDrawable(topRightIcon)
                layoutParams = ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.WRAP_CONTENT,
                    ConstraintLayout.LayoutParams.WRAP_CONTENT
                )
                    .apply {
                        topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                        endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                        topMargin = 4.dp
                        bottomMargin = 4.dp
                        leftMargin = 4.dp
                        rightMargin = 4.dp
                    }
            }

            inner.addView(topRightImageView)
        }

        // Text
        if (topRightText != null) {
            val topRightTextView = TextView(context).apply {
                id = topRightTextId
                text = topRightText

                layoutParams = ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.WRAP_CONTENT,
                    ConstraintLayout.LayoutParams.WRAP_CONTENT
                )
                    .apply {
                        topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                        endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                    }

                setTypeface(ResourcesCompat.getFont(context, R.font.neulis)!!, Typeface.NORMAL)
                setTextColor(context.getColor(textColor))
                textSize = 16F
            }

            inner.addView(topRightTextView)
        }

        // Each call adds another layer inside the card, and earlier calls' views are not removed.
        addView(inner)
    }

    // Converts dp to pixels with the display density, truncating toward zero.
    private val Int.dp: Int
        get() = (this * resources.displayMetrics.density).toInt()

    private val Int.sp: Int
        get() = (this * resources.displayMetrics.scaledDensity).toInt()
}
