/*
 * A single-line edit text drawn on a white rounded box with a 2dp border, in the normal colour or
 * in red on an error, with an optional hint-coloured text painted inside its right edge.
 * setTrailingText widens the right padding so typed text stops before that area, and onDraw paints
 * the trailing text into the reserved space.
 */
package com.belratro.core

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * The text input of the layouts: a single line EditText with a border that turns red on an error,
 * and an optional trailing text drawn inside it at the end.
 */
class CustomTextInput
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.editTextStyle) : AppCompatEditText(context, attrs, defStyleAttr) {

    private var trailingText: String? = null
    private val trailingPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val gap = 8 * resources.displayMetrics.density

    init {
        setSingleLine()
        removeErrorBorder()
    }

    fun setTrailingText(text: String) {
        trailingText = text
        trailingPaint.textSize = textSize
        trailingPaint.color = currentHintTextColor
        // The padding reserves the text's width plus one gap on each side. For example, a 40px
        // text with a 16px gap (8dp at density 2) gives 72px.
        setPadding(paddingLeft, paddingTop, (trailingPaint.measureText(text) + 2 * gap).toInt(), paddingBottom)
        invalidate()
    }

    fun setErrorBorder() = setBorder(R.color.red)

    fun removeErrorBorder() = setBorder(R.color.dark_blue_trans)

    private fun setBorder(colorId: Int) {
        background = GradientDrawable().apply {
            setColor(context.getColor(R.color.white))
            setStroke((2 * resources.displayMetrics.density).toInt(), context.getColor(colorId))
            cornerRadius = gap
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val text = trailingText ?: return
        // Adding scrollX keeps the text in place while the content scrolls sideways. The x
        // position is the start of the reserved padding plus one gap, and y is the first line's
        // baseline.
        canvas.drawText(text, scrollX + width - paddingRight + gap, baseline.toFloat(), trailingPaint)
    }
}
