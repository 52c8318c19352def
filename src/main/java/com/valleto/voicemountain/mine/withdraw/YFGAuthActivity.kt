/*
 * Collects front and back photos of an identity card, uploads them, then submits their URLs for
 * real-name verification. Picking an image through takePhoto and onActivityResult stores a local
 * path for that side and clears its remote URL. The next button is enabled only once both sides
 * have a local path. uploadPic compresses and uploads the front and then the back in one Rx chain,
 * reports failures as -1 or -2, and keeps any URL it already has, so a retry skips sides that
 * succeeded. A chain result of 0 calls certificate, which finishes with RESULT_OK when the server
 * reports the card verified.
 */
package com.valleto.voicemountain.mine.withdraw

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import com.bumptech.glide.Glide
import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.bean.ImageItem
import com.lzy.imagepicker.ui.ImageGridActivity
import com.valleto.voicemountain.R
import com.valleto.voicemountain.base.BaseActivity
import com.valleto.voicemountain.base.MBottomSelectDialog
import com.valleto.voicemountain.base.MToast
import com.valleto.voicemountain.bean.UserPicUploadBean
import com.valleto.voicemountain.bean.request.YFGCertificateRequest
import com.valleto.voicemountain.service.BaseResponse
import com.valleto.voicemountain.service.DataProvider
import com.valleto.voicemountain.service.process.NotNullData
import com.valleto.voicemountain.service.process.RxStreamUtils
import com.valleto.voicemountain.widget.GlideRoundTransform
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import kotlinx.android.synthetic.main.activity_yfg_auth.*
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import top.zibin.luban.Luban

class YFGAuthActivity : BaseActivity() {
    companion object {
        /**
         * In onActivityResult, the request code decides which side a picked image fills, and any
         * code other than the front one is treated as the back.
         */
        const val CODE_REQUEST_PIC_FRONT = 18//正面
        const val CODE_REQUEST_PIC_BACK = 19//反面
    }

    /**
     * Local paths come from the image picker and remote paths hold the uploaded URLs. An empty
     * remote path means that side still has to be uploaded.
     */
    private var mFrontLocalPath = ""
    private var mFrontRemotePath = ""
    private var mBackLocalPath = ""
    private var mBackRemotePath = ""

    override fun getContentViewId() = R.layout.activity_yfg_auth

    override fun afterCreate() {
        super.afterCreate()
        setTitle("实名认证", Color.parseColor("#FFFFFF"))
        btn_take_pic_front.setOnClickListener { takePhoto(true) }
        btn_take_pic_back.setOnClickListener { takePhoto(false) }
        // The button stays disabled until onActivityResult has a local path for both sides, so
        // uploadPic is never reached from it with an empty local path.
        btn_next.isEnabled = false
        btn_next.setOnClickListener { uploadPic() }
    }

    private fun uploadPic() {
        showDialogLoading()
        // The seed value is ignored. It only starts a chain whose compress and upload steps run on
        // the io scheduler, because Luban's get() compresses on the calling thread.
        addDisposable(Observable.just("")
                //压缩
                .subscribeOn(Schedulers.io())
                .flatMap {
                    if (TextUtils.isEmpty(mFrontRemotePath)) {
                        val file = Luban.with(this@YFGAuthActivity)
                                .load(mFrontLocalPath)
                                .get()[0]
                        uploadImage(file, 1).compose(RxStreamUtils.apply())
                    } else {
                        // A stored front URL is reused by wrapping it. The next map sees a String
                        // payload rather than a UserPicUploadBean, so it leaves the URL unchanged
                        // and yields 0.
                        Observable.just(NotNullData(mFrontRemotePath))
                    }
                }.map {
                    when (it) {
                        is NotNullData<*> -> {
                            val t = it.t
                            if (t is UserPicUploadBean) {
                                // A bean with a null idCardImageUrl leaves the path empty, which
                                // the step below turns into -1.
                                mFrontRemotePath = t.idCardImageUrl ?: ""
                            }
                        }
                    }
                    if (TextUtils.isEmpty(mFrontRemotePath)) -1 else 0
                }.flatMap {
                    // A -1 skips the back upload and is passed straight through, so the subscriber
                    // receives the front failure.
                    if (it >= 0) {
                        if (TextUtils.isEmpty(mBackRemotePath)) {
                            val file = Luban.with(this@YFGAuthActivity)
                                    .load(mBackLocalPath)
                                    .get()[0]
                            uploadImage(file, 2).compose(RxStreamUtils.apply())
                        } else {
                            Observable.just(NotNullData(mBackRemotePath))
                        }
                    } else {
                        Observable.just(it)
                    }
                }.map {
                    // An Int here can only be the -1 forwarded from the front step, and it is
                    // returned unchanged. Otherwise the back URL decides between 0 and -2. For
                    // example, a good front and a back bean with a null URL give -2.
                    when (it) {
                        is NotNullData<*> -> {
                            val t = it.t
                            if (t is UserPicUploadBean) {
                                mBackRemotePath = t.idCardImageUrl ?: ""
                            }
                        }
                        is Int -> return@map it
                    }
                    if (TextUtils.isEmpty(mBackRemotePath)) -2 else 0
                }.observeOn(AndroidSchedulers.mainThread()).subscribe({
                    hideDialogLoading()
                    if (it >= 0) {
                        certificate()
                    } else {
                        // -1 reports the front picture failing, and any other negative value
                        // reports the back.
                        MToast.showShort(this@YFGAuthActivity,
                                if (it == -1) "身份证正面照上传失败" else "身份证反面照上传失败")
                    }
                }, {
                    // An exception from compression or from either upload ends the whole chain
                    // here. Any URL stored before it is kept for the next attempt.
                    hideDialogLoading()
                    MToast.showShort(this@YFGAuthActivity, it.message)
                }))
    }

    private fun certificate() {
        showDialogLoading()
        val request = YFGCertificateRequest()
        request.idCardFace = mFrontRemotePath
        // Each watermark field reuses the uploaded URL with "!watermark" appended, so ".../a.jpg"
        // becomes ".../a.jpg!watermark".
        request.idCardFaceWatermark = "$mFrontRemotePath!watermark"
        request.idCardBack = mBackRemotePath
        request.idCardBackWatermark = "$mBackRemotePath!watermark"
        addDisposable(DataProvider.dataService.yfgCertificate(request)
                .compose(RxStreamUtils.apply())
                .subscribe({
                    hideDialogLoading()
                    // Only an explicit true verified flag counts as success. A null payload or a
                    // false flag shows the retry message and keeps the screen open.
                    if (it?.t?.verified == true) {
                        setResult(Activity.RESULT_OK)
                        finish()
                    } else {
                        MToast.showShort("认证失败，请重新认证")
                    }
                }, {
                    hideDialogLoading()
                    MToast.showShort(it?.message)
                }))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or an empty selection leaves both sides unchanged, and only the first
        // picked image is used.
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS && data != null) {
            val images = data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS) as List<ImageItem>
            if (images.isNotEmpty()) {
                if (requestCode == CODE_REQUEST_PIC_FRONT) {
                    mFrontLocalPath = images[0].path
                    // Clearing the remote URL makes uploadPic upload the new picture instead of
                    // reusing the old URL.
                    mFrontRemotePath = ""
                    // Next is enabled only if the other side already has a local path.
                    btn_next.isEnabled = !TextUtils.isEmpty(mBackLocalPath)
                    Glide.with(this)
                            .load(mFrontLocalPath)
                            .transform(GlideRoundTransform(this, 10))
                            .into(iv_pic_front)
                    btn_take_pic_front.visibility = View.GONE
                    tv_pic_hint_front.visibility = View.GONE
                    // After the first pick, the take-picture button is hidden, so the preview
                    // itself reopens the chooser.
                    iv_pic_front.setOnClickListener { takePhoto(true) }
                } else {
                    mBackLocalPath = images[0].path
                    mBackRemotePath = ""
                    btn_next.isEnabled = !TextUtils.isEmpty(mFrontLocalPath)
                    Glide.with(this)
                            .load(mBackLocalPath)
                            .transform(GlideRoundTransform(this, 10))
                            .into(iv_pic_back)
                    btn_take_pic_back.visibility = View.GONE
                    tv_pic_hint_back.visibility = View.GONE
                    iv_pic_back.setOnClickListener { takePhoto(false) }
                }
            }
        }
    }

    private fun takePhoto(isFront: Boolean) {
        val data = mutableListOf<String>()
        data.add("拍照")
        data.add("相册")
        // Position 0 opens the picker in camera mode and position 1 opens the gallery. Both return
        // to onActivityResult with the request code of the chosen side.
        MBottomSelectDialog(this, data) { position, _ ->
            when (position) {
                0 -> {
                    val intent = Intent(this, ImageGridActivity::class.java)
                    intent.putExtra(ImageGridActivity.EXTRAS_TAKE_PICKERS, true)
                    startActivityForResult(intent, if (isFront) CODE_REQUEST_PIC_FRONT else CODE_REQUEST_PIC_BACK)
                }
                1 -> {
                    val intent = Intent(this, ImageGridActivity::class.java)
                    startActivityForResult(intent, if (isFront) CODE_REQUEST_PIC_FRONT else CODE_REQUEST_PIC_BACK)
                }
            }
        }.show()
    }

    private fun uploadImage(file: File, type: Int): Observable<BaseResponse<UserPicUploadBean>> {
        // The file is sent as multipart form data under the idCardImage part, with imgId set to 1
        // for the front or 2 for the back, matching what uploadPic passes.
        val requestFile = file.asRequestBody("multipart/form-data".toMediaTypeOrNull())
        val body = MultipartBody.Builder()
                .addFormDataPart("imgId", type.toString())
                .addFormDataPart("idCardImage", file.name, requestFile)
                .build()
        // This only builds the request; uploadPic applies RxStreamUtils.apply and subscribes.
        return DataProvider.dataService.picUpload(body)
    }
}
