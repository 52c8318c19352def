/*
 * Glide transformation that draws the whole bitmap, unscaled, as a rounded rectangle of the same
 * size, with its corner radius given in dp.
 */
package com.valleto.voicemountain.widget

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation

/**
 * Glide圆角：radius单位为dp
 */
class GlideRoundTransform(context: Context?, radius: Int) : BitmapTransformation(context) {

    /**
     * Converted to pixels with the system display density; for example, 5 dp at density 2 gives 10
     * px.
     */
    private val radius = Resources.getSystem().displayMetrics.density * radius

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val result = pool.get(toTransform.width, toTransform.height, Bitmap.Config.ARGB_8888)
                ?: Bitmap.createBitmap(toTransform.width, toTransform.height, Bitmap.Config.ARGB_8888)
        val paint = Paint()
        paint.shader = BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        paint.isAntiAlias = true
        val rectF = RectF(0f, 0f, toTransform.width.toFloat(), toTransform.height.toFloat())
        Canvas(result).drawRoundRect(rectF, radius, radius, paint)
        return result
    }

    /**
     * The rounded pixel radius is part of the cache key, so a 10 px transform is cached apart from
     * an 8 px one.
     */
    override fun getId(): String {
        return javaClass.name + Math.round(radius)
    }
}
