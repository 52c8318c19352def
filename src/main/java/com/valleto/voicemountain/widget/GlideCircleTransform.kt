/*
 * Glide transformation that crops the centred square of a bitmap and draws it as an anti-aliased
 * circle.
 */
package com.valleto.voicemountain.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation

/**
 * Glide圆形：取图片中间的正方形裁成圆
 */
class GlideCircleTransform(context: Context?) : BitmapTransformation(context) {

    /**
     * The requested outWidth and outHeight are not used: a 300x200 bitmap gives size 200, x 50 and
     * y 0, and yields a 200x200 result holding a circle of radius 100 centred at (100, 100).
     */
    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val size = Math.min(toTransform.width, toTransform.height)
        val x = (toTransform.width - size) / 2
        val y = (toTransform.height - size) / 2
        val squared = Bitmap.createBitmap(toTransform, x, y, size, size)
        val result = pool.get(size, size, Bitmap.Config.ARGB_8888)
                ?: Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint()
        paint.shader = BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        paint.isAntiAlias = true
        val r = size / 2f
        Canvas(result).drawCircle(r, r, r, paint)
        return result
    }

    /**
     * The class name alone is the cache key, so all instances share cached results.
     */
    override fun getId(): String {
        return javaClass.name
    }
}
