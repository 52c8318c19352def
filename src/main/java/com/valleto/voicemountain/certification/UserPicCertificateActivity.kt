/*
 * Runs one step of a three-step ID-card photo flow: the intent's "type" extra picks front, back or
 * hand-held, which sets the hint text and the placeholder images. The user picks or shoots a photo
 * through the image picker, and onActivityResult stores its local path and shows a preview. The
 * next button compresses and uploads the photo, then caches the returned URL in mRemotePath. Each
 * successful step stores its URL in UserCertificateProcess and opens a new instance of this
 * activity for the next type, while the hand-held step submits the whole request. A posted
 * UserCertificateEvent makes every registered instance finish, which closes the stacked steps.
 */
package com.valleto.voicemountain.certification

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.lzy.imagepicker.bean.ImageItem
import com.lzy.imagepicker.ui.ImageGridActivity
import com.valleto.voicemountain.R
import com.valleto.voicemountain.base.BaseActivity
import com.valleto.voicemountain.base.MBottomSelectDialog
import com.valleto.voicemountain.base.MToast
import com.valleto.voicemountain.bean.UserPicUploadBean
import com.valleto.voicemountain.bean.request.UserCertificateRequest
import com.valleto.voicemountain.event.UserCertificateEvent
import com.valleto.voicemountain.service.BaseResponse
import com.valleto.voicemountain.service.DataProvider
import com.valleto.voicemountain.service.process.NotNullData
import com.valleto.voicemountain.service.process.RxStreamUtils
import com.valleto.voicemountain.widget.GlideRoundTransform

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File

import kotlin.properties.Delegates

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import top.zibin.luban.Luban

class UserPicCertificateActivity : BaseActivity() {
    /**
     * Holds one of the TYPE_PIC_* constants, or 0 (front) when the extra is missing; the notNull
     * delegate throws if this is read before afterCreate assigns it.
     */
    private var mType by Delegates.notNull<Int>()
    /**
     * Local path of the chosen image; while it is empty, uploadPic refuses to start.
     */
    private var mPicPath = ""
    /**
     * Server URL for the current mPicPath; when it is non-empty, a retry of uploadPic skips the
     * upload, and picking a new image resets it.
     */
    private var mRemotePath = ""
    override fun getContentViewId(): Int {
        return R.layout.activity_user_pic_certificate
    }

    override fun afterCreate() {
        super.afterCreate()
        // Paired with unregister in onDestroy, so that the completion event can close this screen
        // even while it sits in the back stack.
        EventBus.getDefault().register(this)
        setTitle("实名认证", Color.parseColor("#FFFFFF"))
        mType = intent.getIntExtra("type", 0)
        val tvPicHint = findViewById<TextView>(R.id.tv_pic_hint)
        // Any type other than back or hand-held falls to the front-side text, and the two image
        // choices below do the same.
        tvPicHint.text = when (mType) {
            TYPE_PIC_BACK -> "上传身份证反面照"
            TYPE_PIC_HANDLE -> "上传手持身份证正面照"
            else -> {
                "上传身份证正面照"
            }
        }
        val imgPic = findViewById<ImageView>(R.id.iv_pic)
        imgPic.setBackgroundResource(
                when (mType) {
                    TYPE_PIC_BACK -> R.drawable.ic_id_back_hint
                    TYPE_PIC_HANDLE -> R.drawable.ic_id_hand_hint
                    else -> {
                        R.drawable.ic_id_front_hint
                    }
                }
        )

        val imgPicHint = findViewById<ImageView>(R.id.iv_pic_hint)
        imgPicHint.setBackgroundResource(
                when (mType) {
                    TYPE_PIC_BACK -> R.drawable.ic_id_back_model
                    TYPE_PIC_HANDLE -> R.drawable.ic_id_hand_model
                    else -> {
                        R.drawable.ic_id_front_model
                    }
                }
        )

        val imgTakePic = findViewById<ImageView>(R.id.btn_take_pic)
        imgTakePic.setOnClickListener {
            takePhoto()
        }

        val tvNext = findViewById<TextView>(R.id.btn_next)
        tvNext.setOnClickListener {
            uploadPic()
        }
    }

    private fun uploadPic() {
        if (TextUtils.isEmpty(mPicPath)) {
            MToast.showShort(this, "请先选择图片")
            return
        }
        // Starts on the io scheduler because Luban's get() compresses synchronously and must not
        // block the main thread.
        showDialogLoading()
        addDisposable(Observable.just("")
                .subscribeOn(Schedulers.io())
                .flatMap {
                    if (TextUtils.isEmpty(mRemotePath)) {
                        // get() returns the compressed files for the single loaded path, so [0] is
                        // that one image.
                        val file = Luban.with(this@UserPicCertificateActivity).load(mPicPath).get()[0]
                        return@flatMap uploadImage(file).compose(RxStreamUtils.apply())
                    } else {
                        // Wraps the cached URL in NotNullData so that map receives the same
                        // wrapper type as after a real upload.
                        return@flatMap Observable.just(NotNullData(mRemotePath))
                    }
                }
                .map {
                    // With a cached URL, it.t is a String, so the cast gives null and mRemotePath
                    // is kept; an upload response with a null idCardImageUrl sets it to empty,
                    // which yields -1 and the failure toast.
                    if (it is NotNullData<*>) {
                        (it.t as? UserPicUploadBean)?.let {
                            mRemotePath = it.idCardImageUrl ?: ""
                        }
                    }
                    return@map if (TextUtils.isEmpty(mRemotePath)) {
                        -1
                    } else {
                        0
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                            hideDialogLoading()
                            // Front leads to back and back leads to hand-held; this instance stays
                            // in the back stack until the event finishes it, and any other mType
                            // value does nothing here.
                            if (it >= 0) {
                                when (mType) {
                                    TYPE_PIC_FRONT -> {
                                        UserCertificateProcess.frontIdCardImgUrl = mRemotePath
                                        startActivity(UserPicCertificateActivity.createIntent(this@UserPicCertificateActivity, TYPE_PIC_BACK))
                                    }
                                    TYPE_PIC_BACK -> {
                                        UserCertificateProcess.backIdCardImgUrl = mRemotePath
                                        startActivity(UserPicCertificateActivity.createIntent(this@UserPicCertificateActivity, TYPE_PIC_HANDLE))
                                    }
                                    TYPE_PIC_HANDLE -> {
                                        UserCertificateProcess.holdIdCardImgUrl = mRemotePath
                                        certificate()
                                    }
                                }
                            } else {
                                MToast.showShort(this@UserPicCertificateActivity, "上传失败")
                            }
                        }, {
                            // Compression errors, network errors and errors raised by
                            // RxStreamUtils.apply() all end here, and the loading dialog is closed
                            // on both paths.
                            hideDialogLoading()
                            MToast.showShort(this@UserPicCertificateActivity, it.message)
                        }
                ))

    }

    /**
     * Sends name and idCard as they are held in UserCertificateProcess, together with the three
     * image URLs stored by the earlier steps.
     */
    private fun certificate() {
        showDialogLoading()
        val request = UserCertificateRequest()
        request.realName = UserCertificateProcess.name
        request.idCard = UserCertificateProcess.idCard
        request.idCardImageFront = UserCertificateProcess.frontIdCardImgUrl
        request.idCardImageBack = UserCertificateProcess.backIdCardImgUrl
        request.idCardImageHand = UserCertificateProcess.holdIdCardImgUrl
        addDisposable(DataProvider.getDataService().userCertificate(request)
                .compose(RxStreamUtils.apply())
                .subscribe({
                    hideDialogLoading()
                    // Every instance still registered receives this and finishes, which closes the
                    // front and back steps; this instance also finishes explicitly after opening
                    // the result screen.
                    EventBus.getDefault().post(UserCertificateEvent())
                    startActivity(Intent(this@UserPicCertificateActivity, CertificateResultActivity::class.java))
                    this@UserPicCertificateActivity.finish()
                }, {
                    hideDialogLoading()
                    MToast.showShort(it?.message)
                }))
    }

    private fun takePhoto() {
        val array = ArrayList<String>()
        array.add("拍照")
        array.add("相册")
        // Position 0 opens the picker with the "TAKE" flag so it goes straight to the camera, and
        // position 1 opens the gallery grid; both answer through onActivityResult.
        MBottomSelectDialog(this, array) { position, _ ->
            if (position == 0) {
                val intent = Intent(this, ImageGridActivity::class.java)
                intent.putExtra("TAKE", true)//立即启动拍照
                startActivityForResult(intent, UserPicCertificateActivity.CODE_REQUEST_PIC)
            } else if (position == 1) {
                val intent = Intent(this, ImageGridActivity::class.java)
                startActivityForResult(intent, UserPicCertificateActivity.CODE_REQUEST_PIC)
            }
        }.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 1004: result code of the image picker carrying the selected items
        if (resultCode == 1004 && data != null) {
            val images = data.getSerializableExtra("extra_result_items") as List<ImageItem>
            if (images.isNotEmpty()) {
                // Only the first selected image is used.
                mPicPath = images[0].path
                // Clearing the cached URL makes the next uploadPic upload this new image instead
                // of reusing the old URL.
                mRemotePath = ""
                Glide.with(this)
                        .load(mPicPath)
                        .transform(GlideRoundTransform(this, 10))
                        .into(findViewById<ImageView>(R.id.iv_pic))
                // Once a preview is shown, the capture button and hint are hidden, and tapping the
                // preview opens the picker again.
                findViewById<ImageView>(R.id.btn_take_pic).visibility = View.GONE
                findViewById<TextView>(R.id.tv_pic_hint).visibility = View.GONE
                findViewById<ImageView>(R.id.iv_pic).setOnClickListener {
                    takePhoto()
                }
            }
        }
    }

    private fun uploadImage(file: File): Observable<BaseResponse<UserPicUploadBean>> {
        val requestBody = file.asRequestBody("multipart/form-data".toMediaTypeOrNull())
        val responseBody: MultipartBody = MultipartBody.Builder()
                .addFormDataPart("imgId", (mType + 1).toString())
                .addFormDataPart("idCardImage", file.name, requestBody).build()
        return DataProvider.getDataService().picUpload(responseBody)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun certificate(event: UserCertificateEvent) {
        finish()
    }

    companion object {
        const val CODE_REQUEST_PIC = 18
        const val TYPE_PIC_FRONT = 0
        const val TYPE_PIC_BACK = 1
        const val TYPE_PIC_HANDLE = 2

        /**
         * Used by each step to open the next one, for example createIntent(ctx, TYPE_PIC_BACK)
         * after the front upload succeeds.
         */
        fun createIntent(context: Context, type: Int): Intent {
            val intent = Intent(context, UserPicCertificateActivity::class.java)
            intent.putExtra("type", type)
            return intent
        }
    }
}
