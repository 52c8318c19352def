/*
 * Image picker loader that treats path as a local file and loads it through Glide as a file Uri,
 * keeping every cache version on disk; width and height are not used.
 */
package com.valleto.voicemountain.utils

import android.app.Activity
import android.net.Uri
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.lzy.imagepicker.loader.ImageLoader

import java.io.File

/**
 * 图片选择器的图片加载器，用Glide加载本地图片
 */
class PicGlideImageLoader : ImageLoader {

    override fun displayImage(activity: Activity, path: String, imageView: ImageView, width: Int, height: Int) {
        Glide.with(activity)
                .load(Uri.fromFile(File(path)))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imageView)
    }
}
