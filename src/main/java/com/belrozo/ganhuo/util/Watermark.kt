/*
 * Burns caption lines onto photos and encodes images as JPEG data URLs. burn shrinks the source to
 * at most maxWidth wide and paints a translucent black band at the bottom, sized to hold every
 * line, with white text inside it. toDataUrl compresses a bitmap to JPEG and Base64-encodes it
 * without line breaks, and nowLine supplies the current time as a caption line.
 */
package com.belrozo.ganhuo.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Watermark {

    /**
     * 在图底部烧录一块半透明底的水印文字；highlightFirst 时首行加大加粗。
     */
    fun burn(
        src: Bitmap,
        lines: List<String>,
        maxWidth: Int = 1280,
        highlightFirst: Boolean = false,
    ): Bitmap {
        // A 2000-pixel-wide source gives scale 0.64 and w 1280; narrower images keep their size.
        val scale = if (src.width > maxWidth) maxWidth.toFloat() / src.width else 1f
        val w = (src.width * scale).toInt().coerceAtLeast(1)
        val h = (src.height * scale).toInt().coerceAtLeast(1)
        // The copy gives a mutable ARGB_8888 bitmap, which the Canvas needs in order to draw on
        // it.
        val bmp = Bitmap.createScaledBitmap(src, w, h, true).copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(bmp)
        // At w 1280, 44.8 is clamped to 42; with highlightFirst the first line is 42 × 1.85 =
        // 77.7, clamped to 72.
        val base = (w * 0.035f).coerceIn(28f, 42f)
        val big = if (highlightFirst) (base * 1.85f).coerceIn(48f, 72f) else base
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = base
        }
        val bg = Paint().apply { color = Color.argb(140, 0, 0, 0) }
        val pad = base * 0.55f
        fun lineSize(i: Int) = if (highlightFirst && i == 0) big else base
        // Each line takes 1.4 times its text size, plus one pad above and below the lines.
        val blockH = pad * 2 + lines.mapIndexed { i, _ -> lineSize(i) * 1.4f }.sum()

        canvas.drawRect(0f, h - blockH, w.toFloat(), h.toFloat(), bg)
        var y = h - blockH + pad
        lines.forEachIndexed { i, line ->
            val sz = lineSize(i)
            paint.textSize = sz
            paint.isFakeBoldText = highlightFirst && i == 0
            // y moves down by the text size to reach the baseline, then by 0.4 × size, matching
            // the 1.4 used in blockH.
            y += sz
            canvas.drawText(line, pad, y, paint)
            y += sz * 0.4f
            paint.isFakeBoldText = false
        }
        return bmp
    }

    fun toDataUrl(bmp: Bitmap, quality: Int = 85): String {
        val os = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, os)
        val b64 = Base64.encodeToString(os.toByteArray(), Base64.NO_WRAP)
        return "data:image/jpeg;base64,$b64"
    }

    fun nowLine(): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())
}
