package com.belratro.core

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat

/**
 *  Usage:
 *  ```
 *   val percentageView = PercentageDrawableView(context).apply {
 *       setPercentage(percentage)
 *       setDrawableResId(R.drawable.ic_flag)
 *   }
 *  ```
 */
class PercentageDrawableView
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {
    private var percentage: Float = 0f
    private var drawableResId: Int = 0 // ID do recurso drawable
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    fun setPercentage(percentage: Float) {
        this.percentage = percentage
        invalidate() // Redesenha a view
    }

    fun setDrawableResId(drawableResId: Int) {
        this.drawableResId = drawableResId
        invalidate() // Redesenha a view
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        if (canvas != null) {
            // Obter o drawable. Until one is set, e.g. right after inflation, nothing is drawn.
            if (drawableResId == 0) return
            val drawable = ContextCompat.getDrawable(context, drawableResId) ?: return

            // Definir o retângulo do recorte
            val rect = RectF(0f, 0f, width.toFloat(), height.toFloat())

            // Definir os limites do drawable
            drawable.setBounds(rect.toRect())

            // Calcular o ângulo baseado na porcentagem
            val angle = (percentage / 100f) * 360f

            // Criar um caminho em forma de fatia (pac-man) a partir do topo
            path.reset()
            path.moveTo(rect.centerX(), rect.centerY())
            // The arc starts at 12 o'clock and runs clockwise. It fits the whole view, so a
            // non-square view gives an elliptical wedge.
            path.arcTo(rect, -90f, angle)
            path.lineTo(rect.centerX(), rect.centerY())

            // Aplicar o caminho como máscara. arcTo treats the sweep mod 360, so a full turn
            // would give an empty wedge; at 100 percent the whole drawable shows unmasked.
            if (angle < 360f) canvas.clipPath(path)

            // Desenhar o drawable
            drawable.draw(canvas)
        }
    }
}

/**
 * Each edge is truncated toward zero, e.g. 10.7 becomes 10.
 */
fun RectF.toRect(): Rect = Rect(left.toInt(), top.toInt(), right.toInt(), bottom.toInt())
