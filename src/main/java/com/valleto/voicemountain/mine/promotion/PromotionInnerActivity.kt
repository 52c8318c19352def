/*
 * Shows a promotion card and lets the user save it to the gallery. On creation it makes the status
 * bar transparent, loads the image URL from the wx_code extra into iv_code, and wires the save
 * button. Each onResume fetches the user info again to draw the round avatar. Saving requests
 * storage write permission, captures rl_container as a bitmap and writes it as a JPEG under the
 * app's folder on external storage. It then registers the file with the MediaStore. Rx
 * subscriptions are handed to addDisposable.
 */
package com.valleto.voicemountain.mine.promotion

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.view.WindowManager

import com.bumptech.glide.Glide
import com.king.zxing.util.CodeUtils
import com.tbruyelle.rxpermissions2.RxPermissions
import com.valleto.voicemountain.R
import com.valleto.voicemountain.base.BaseActivity
import com.valleto.voicemountain.base.MToast
import com.valleto.voicemountain.service.DataProvider
import com.valleto.voicemountain.service.process.RxStreamUtils
import com.valleto.voicemountain.widget.GlideCircleTransform

import io.reactivex.functions.Consumer

import kotlinx.android.synthetic.main.activity_promotion_inner.*

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

class PromotionInnerActivity : BaseActivity() {

    override fun getContentViewId(): Int {
        return R.layout.activity_promotion_inner
    }

    override fun afterCreate() {
        super.afterCreate()

        setStatusBar(true, Color.WHITE)


        // This is null if the caller did not set the extra; createIntent fills it from wxCodePath.
        val wxCode = intent.getStringExtra("wx_code")


        Glide.with(this)
            .load(wxCode)
            .centerCrop()
            .into(iv_code)


        btn_save.setOnClickListener {
            val disposable = RxPermissions(this)
                .request("android.permission.WRITE_EXTERNAL_STORAGE")
                .subscribe(Consumer<Boolean> {
                    if (it) {
                        // The whole rl_container view is captured, so the saved picture is
                        // whatever that container shows at the moment of the tap.
                        rl_container.buildDrawingCache()
                        // saveImage2Gallery reports failure as an empty path, and this check
                        // relies on that.
                        if (saveImage2Gallery(rl_container.getDrawingCache()).isEmpty()) {
                            MToast.showShort("保存失败")
                        } else {
                            MToast.showShort("保存成功，请前往相册查看")
                        }
                    } else {
                        // When permission is denied, nothing is written to storage.
                        MToast.showShort("保存失败，请开启文件存储权限")
                    }
                })

            // A new subscription is added on every tap, so each save request is tracked for
            // disposal.
            addDisposable(disposable)
        }
    }

    override fun onResume() {
        super.onResume()

        // Fetching on every resume refreshes the avatar after returning from another screen, with
        // the loading dialog shown each time.
        loadUserData()
    }

    private fun loadUserData() {
        showDialogLoading()

        addDisposable(DataProvider.getDataService().userInfo()
            .compose(RxStreamUtils.apply())
            .subscribe(
                Consumer {
                    hideDialogLoading()

                    // A missing user or photo URL becomes an empty string, so Glide gets a
                    // non-null model with the default avatar set as placeholder.
                    Glide.with(this)
                        .load(it?.t?.photoUrl ?: "")
                        .transform(GlideCircleTransform(this))
                        .placeholder(R.drawable.ic_avatar_default)
                        .into(iv_avatar)

                },
                Consumer() {
                    hideDialogLoading()
                    MToast.showShort(it?.message)
                }
            ))
    }

    @SuppressLint("CheckResult")
    private fun loadInviteCode() {
        showDialogLoading()

        addDisposable(DataProvider.getDataService().getInviteCode()
            .compose(RxStreamUtils.apply())
            .subscribe(Consumer {
                hideDialogLoading()
                it?.t?.let {
                    val biglogo = CodeUtils.createQRCode(
                        it.inviteCode,
                        600,
                        BitmapFactory.decodeResource(resources, R.mipmap.ic_logo)
                    )
                    iv_code.setImageBitmap(biglogo)
                }
            }, Consumer() {
                hideDialogLoading()
                MToast.showShort(it?.message)
            }))
    }

    /**
     * The call in afterCreate takes the true branch. That branch clears translucency, makes the
     * bar transparent and lets content draw beneath it. The color argument is used only in the
     * false branch.
     */
    private fun setStatusBar(hideStatusBarBackground: Boolean, color: Int) {
        val window = window
        //需要设置这个 flag 才能调用 setStatusBarColor 来设置状态栏颜色
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        //如果为全透明模式，取消半透明透状态栏
        if (hideStatusBarBackground) {
            // A translucent status flag would stop statusBarColor from taking effect, so it is
            // cleared before the colour is set.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = Color.TRANSPARENT
            //设置系统状态栏处于可见状态
            val decorView = window.decorView
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        } else {
            //需要设置这个 flag 才能调用 setStatusBarColor 来设置状态栏颜色
            window.statusBarColor = color
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            //设置系统状态栏处于可见状态
            val decorView = window.decorView
            decorView.systemUiVisibility = View.VISIBLE
        }
    }

    /**
     * 保存图片到相册
     *
     * @param bmp     位图对象
     * @return 图片路径，无法创建目录或写入失败时返回空字符串
     */
    fun saveImage2Gallery(bmp: Bitmap): String {
        var imageFile: File? = null
        // The current time in milliseconds names the file. For example, a clock value of 123456
        // gives 123456.jpg.
        val imageName = System.currentTimeMillis().toString() + ".jpg"
        // Images go under the external storage root, then a folder named after packageName, then
        // images.
        val parentFile = File(Environment.getExternalStorageDirectory(), packageName)

        val appDir = File(parentFile, "images")
        // mkdirs returns false when the folder already exists, so isDirectory covers that case. If
        // both checks fail, imageFile stays null and the method returns an empty path.
        if (appDir.mkdirs() || appDir.isDirectory) {
            imageFile = File(appDir, imageName)
        }
        if (imageFile == null) return ""

        // The bitmap is written as JPEG at quality 100. An IOException while opening or writing
        // makes the method return an empty path.
        try {
            // use closes the stream on the error path too.
            FileOutputStream(imageFile).use { fos ->
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                fos.flush()
            }
        } catch (e: IOException) {
            e.printStackTrace()
            return ""
        }

        // Registering the file with the MediaStore makes it visible in the gallery. A
        // FileNotFoundException here is only logged, and the saved path is still returned as
        // success.
        try {
            MediaStore.Images.Media.insertImage(contentResolver, imageFile.absolutePath, imageName, null)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }
        return imageFile.absolutePath

    }

    companion object {

        /**
         * Either extra may be null; wx_code is the one read back in afterCreate.
         */
        fun createIntent(context: Context, inviteCode: String?, wxCodePath: String?): Intent {
            return Intent(context, PromotionInnerActivity::class.java)
                .putExtra("invite_code", inviteCode)
                .putExtra("wx_code", wxCodePath)
        }
    }
}
