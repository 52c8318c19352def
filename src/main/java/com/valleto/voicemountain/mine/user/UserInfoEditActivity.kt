/*
 * Edits either the nickname or the avatar, and the is_avatar extra that createIntent stores next
 * to the serialized UserInfoBean decides which. In nickname mode, the sure button sends
 * updateNickName and closes the screen on success. In avatar mode, tapping the image opens a
 * camera-or-album picker, and onActivityResult stores the chosen local path in mPicPath. Pressing
 * back then runs updateAvatar. It uploads the image, compressed by Luban, to get a URL in
 * mRemotePath, then sends updateAvatar with that URL. mRemotePath is kept between attempts, so a
 * failed second request can be retried without uploading again.
 */
package com.valleto.voicemountain.mine.user

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.TextUtils
import android.view.View

import com.bumptech.glide.Glide
import com.lzy.imagepicker.bean.ImageItem
import com.lzy.imagepicker.ui.ImageGridActivity
import com.valleto.voicemountain.R
import com.valleto.voicemountain.base.BaseActivity
import com.valleto.voicemountain.base.MBottomSelectDialog
import com.valleto.voicemountain.base.MToast
import com.valleto.voicemountain.bean.AvatarUploadBean
import com.valleto.voicemountain.bean.UserInfoBean
import com.valleto.voicemountain.bean.request.AvatarUpdateRequest
import com.valleto.voicemountain.bean.request.NicknameUpdateRequest
import com.valleto.voicemountain.service.BaseResponse
import com.valleto.voicemountain.service.DataProvider
import com.valleto.voicemountain.service.process.NotNullData
import com.valleto.voicemountain.service.process.RxStreamUtils
import com.valleto.voicemountain.widget.GlideRoundTransform

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.Serializable

import kotlin.properties.Delegates

import kotlinx.android.synthetic.main.activity_user_info_edit.*

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody

import top.zibin.luban.Luban

class UserInfoEditActivity : BaseActivity() {

    /**
     * Assigned in afterCreate; Delegates.notNull throws if this is read before it has been
     * assigned.
     */
    private var isAvatar: Boolean by Delegates.notNull()

    /**
     * Local path of the picked image. While it is empty, back navigation simply closes the screen.
     */
    private var mPicPath = ""

    /**
     * URL returned by avatarUpload. It is cleared whenever a new image is picked, so that image
     * gets uploaded; otherwise it is reused.
     */
    var mRemotePath = ""

    companion object {
        fun createIntent(
            context: Context,
            userInfo: UserInfoBean,
            isAvatar: Boolean
        ): Intent {
            // These key strings must match the ones read back in afterCreate.
            return Intent(context, UserInfoEditActivity::class.java).putExtra(
                "user_info", userInfo as Serializable
            ).putExtra("is_avatar", isAvatar)
        }
    }

    override fun afterCreate() {
        super.afterCreate()
        setTitle("谷民档案", Color.parseColor("#FFFFFF"))
        isAvatar = intent.getBooleanExtra("is_avatar", false)
        // A missing extra gives null here, and the safe calls below pass that null on instead of
        // throwing.
        val userInfo = intent.getSerializableExtra("user_info") as UserInfoBean?
        if (isAvatar) {
            ll_name.visibility = View.GONE
            iv_avatar.visibility = View.VISIBLE
            Glide.with(this).load(userInfo?.photoUrl).placeholder(R.drawable.ic_avatar_default)
                .into(iv_avatar)
            iv_avatar.setOnClickListener { takePhoto() }
        } else {
            ll_name.visibility = View.VISIBLE
            iv_avatar.visibility = View.GONE
            et_name.setText(userInfo?.nickname)
            btn_clear.setOnClickListener { et_name.text.clear() }
            btn_cancel.setOnClickListener { finish() }
            btn_sure.setOnClickListener { updateName(et_name.text.toString()) }
        }
    }

    private fun updateName(name: String) {
        // Only an empty string is rejected; a name made only of spaces is sent as typed.
        if (name.isEmpty()) {
            MToast.showShort(this, "请输入昵称")
            return
        }
        val request = NicknameUpdateRequest()
        request.nickname = name
        showDialogLoading()
        addDisposable(DataProvider.dataService.updateNickName(request)
            .compose(RxStreamUtils.apply())
            .subscribe({
                hideDialogLoading()
                MToast.showShort(this, "昵称修改成功")
                finish()
            }, {
                hideDialogLoading()
                MToast.showShort(it?.message)
            }))
    }

    override fun onBackPressed() {
        // In avatar mode with a picked image, back saves the avatar instead of leaving. The screen
        // closes only when that save succeeds, so after a failure the user stays here.
        if (isAvatar && mPicPath.length > 0) {
            updateAvatar()
        } else {
            super.onBackPressed()
        }

    }

    private fun updateAvatar() {
        if (mPicPath.isEmpty()) {
            return
        }
        showDialogLoading()
        addDisposable(
            Observable.just("")
                .subscribeOn(Schedulers.io())
                .flatMap {
                    if (TextUtils.isEmpty(mRemotePath)) {
                        uploadImage(Luban.with(this@UserInfoEditActivity).load(mPicPath).get()[0])
                            .compose(RxStreamUtils.apply())
                    } else {
                        // An image already uploaded is not sent again. Its URL is wrapped in
                        // NotNullData with a String t, so the map below does not overwrite
                        // mRemotePath.
                        Observable.just(NotNullData(mRemotePath))
                    }
                }
                .map {
                    // Turns either branch into a status: -1 when there is still no remote URL,
                    // such as an upload result with a null headPhotoUrl, and 0 otherwise.
                    if (it is NotNullData<*> && it.t is AvatarUploadBean) {
                        mRemotePath = (it.t as AvatarUploadBean).headPhotoUrl ?: ""
                    }
                    if (TextUtils.isEmpty(mRemotePath)) {
                        -1
                    } else {
                        0
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (it < 0) {
                        hideDialogLoading()
                        MToast.showShort(this, "头像上传失败")
                    } else {
                        val request = AvatarUpdateRequest()
                        request.photoUrl = mRemotePath
                        // The second request saves mRemotePath as the profile photo. Its
                        // disposable is added on its own because the request is created inside the
                        // first subscription.
                        showDialogLoading()
                        val disposable =
                            DataProvider.dataService.updateAvatar(request).compose(RxStreamUtils.apply())
                                .subscribe({
                                    hideDialogLoading()
                                    MToast.showShort(this, "头像上传成功")
                                    finish()
                                }, {
                                    hideDialogLoading()
                                    MToast.showShort(it?.message)
                                })
                        addDisposable(disposable)
                    }
                }, {
                    // Compression and upload errors end here. mPicPath is kept, so pressing back
                    // again retries the whole sequence.
                    hideDialogLoading()
                    MToast.showShort(this, it.message)
                })
        )
    }

    private fun takePhoto() {
        val list = ArrayList<String>()
        list.add("拍照")
        list.add("相册")
        // Position 0 opens the picker straight into the camera through the TAKE extra, and
        // position 1 opens the album grid. Both use request code 18.
        MBottomSelectDialog(this, list) { position, _ ->
            when (position) {
                0 -> {
                    val intent = Intent(this, ImageGridActivity::class.java)
                    intent.putExtra("TAKE", true) // 是否是直接打开相机
                    startActivityForResult(intent, 18)
                }
                1 -> {
                    val intent = Intent(this, ImageGridActivity::class.java)
                    startActivityForResult(intent, 18)
                }
            }
        }.show()
    }

    @Suppress("DEPRECATION", "UNCHECKED_CAST")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a result code of 1004 that carries data is handled, and only the first returned
        // ImageItem is used.
        if (resultCode == 1004 && data != null) {
            val images = data.getSerializableExtra("extra_result_items") as List<ImageItem>
            if (images.isEmpty()) {
                return
            }
            mPicPath = images[0].path
            // Clearing mRemotePath makes the next updateAvatar upload this new image instead of
            // reusing an earlier URL.
            mRemotePath = ""
            Glide.with(this).load(mPicPath).transform(GlideRoundTransform(this, 10))
                .into(iv_avatar)

            uploadImage(File(mPicPath))
        }
    }

    private fun uploadImage(file: File): Observable<BaseResponse<AvatarUploadBean>> {
        val requestBody: RequestBody =
            file.asRequestBody("multipart/form-data".toMediaTypeOrNull())
        // The image is sent as the form field headPhoto, under the file's own name.
        val uploadBody = MultipartBody.Builder().addFormDataPart("headPhoto", file.name, requestBody).build()
        return DataProvider.dataService.avatarUpload(uploadBody)
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_user_info_edit
    }
}
