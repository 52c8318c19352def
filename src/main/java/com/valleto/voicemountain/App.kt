/*
 * Runs once at process start: it stores the application as a static context, then sets up the
 * utility library, the mini-program jump helper, the shared image picker and push. The picker is
 * set for camera capture, free-form cropping, up to 9 picks and square output, and its toast
 * messages go through MToast.
 */
package com.valleto.voicemountain

import android.app.Application
import android.content.Context

import com.blankj.utilcode.utils.Utils
import com.isseiaoki.simplecropview.FreeCropImageView
import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.util.InnerToaster
import com.lzy.imagepicker.view.CropImageView
import com.valleto.voicemountain.base.MToast
import com.valleto.voicemountain.push.PushUtils
import com.valleto.voicemountain.utils.MiniProgramJumpUtils
import com.valleto.voicemountain.utils.PicGlideImageLoader

class App : Application() {

    companion object {
        /**
         * Set only in onCreate, so reading it before the Application has been created throws
         * UninitializedPropertyAccessException.
         */
        lateinit var context : Context
    }

    override fun onCreate() {
        super.onCreate()
        // Assigned before the init calls so that anything they trigger can already read
        // App.context.
        context = this
        Utils.init(this)
        MiniProgramJumpUtils.getInstance().init(this)
        initImagePicker()
        PushUtils.init(this)
    }

    private fun initImagePicker() {
        val imagePicker = ImagePicker.getInstance()
        imagePicker.imageLoader = PicGlideImageLoader()   //设置图片加载器
        imagePicker.isShowCamera = true                  //显示拍照按钮
        imagePicker.isCrop = true                        //允许裁剪
        // The free crop mode sits alongside the fixed 800x800 focus box set below.
        imagePicker.setFreeCrop(true,FreeCropImageView.CropMode.FREE) //设置自由裁剪
        imagePicker.isSaveRectangle = true               //是否按矩形区域保存
        imagePicker.selectLimit = 9                      //选中数量限制
        imagePicker.style = CropImageView.Style.RECTANGLE     //裁剪框的形状
        imagePicker.focusWidth = 800                     //裁剪框的宽度。单位像素
        imagePicker.focusHeight = 800                    //裁剪框的高度。单位像素
        imagePicker.outPutX = 1000                       //保存文件的宽度。单位像素
        imagePicker.outPutY = 1000                       //保存文件的高度。单位像素
        // Both overloads go to MToast with the same second argument; a resource id is first turned
        // into text with getString.
        imagePicker.setIToaster(this, object: InnerToaster.IToaster {
            override fun show(msg: String?) {
                MToast.show(msg, 0)
            }

            override fun show(resId: Int) {
                MToast.show(getString(resId), 0)
            }
        })

    }

}
