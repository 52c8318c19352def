/*
 * Exercises the profile screens against the test server: changing the nickname, picking and
 * uploading an avatar, and choosing labels. profileRow opens UserInfoActivity, waits for its name,
 * taps a row and returns the intent that row started. That intent is then used to launch the edit
 * screen itself. info is kept so the profile can be paused and resumed afterwards to show what was
 * saved. Results are checked both on screen and by reading the server back.
 */
package com.valleto.voicemountain.mine

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.provider.MediaStore
import android.graphics.Bitmap
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.lzy.imagepicker.ui.ImageGridActivity
import com.valleto.voicemountain.bean.request.*
import com.valleto.voicemountain.host.Host
import com.valleto.voicemountain.*
import com.valleto.voicemountain.mine.user.*
import com.valleto.voicemountain.service.DataProvider
import kotlinx.android.synthetic.main.activity_user_info_edit.*
import kotlinx.android.synthetic.main.activity_user_label_edit.*
import kotlinx.android.synthetic.main.activtiy_user_info.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.URL
import java.util.Random

@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    /**
     * Set by profileRow and reused after the edit screen finishes, so the same profile instance
     * can be resumed.
     */
    private lateinit var info: ActivityController<UserInfoActivity>

    /** Opens the profile and taps one of its rows; returns the screen it starts. */
    private fun profileRow(row: (UserInfoActivity) -> View): Intent {
        info = launch(UserInfoActivity::class.java)
        // The row is tapped only after the name has loaded, so the screen it starts is handed the
        // loaded profile.
        Host.waitFor { info.get().tv_name.text.isNotEmpty() }
        row(info.get()).performClick()
        return nextStarted(info.get())!!
    }

    @Test
    fun nicknameChecksThenSavedAndShownOnReturn() {
        // A new account's nickname is this prefix followed by the last four digits of its phone
        // number.
        val name = "用户" + freshUser().phone.takeLast(4)
        val edit = launch(UserInfoEditActivity::class.java, profileRow { it.btn_name }).get()
        assertEquals(name, info.get().tv_name.text.toString())
        assertEquals(name, edit.et_name.text.toString())
        // Clearing and confirming must raise the empty-name toast at once, with no wait for the
        // server.
        edit.btn_clear.performClick()
        edit.btn_sure.performClick()
        assertEquals("请输入昵称", lastToast())
        // the server's limit comes back as its message, and the screen stays
        edit.et_name.setText("一二三四五六七八九十一二三四五六七")
        // The text is 17 characters, one more than the server's range allows. The server's message
        // becomes the toast and the screen does not finish.
        edit.btn_sure.performClick()
        Host.waitFor { lastToast() == "昵称长度为1-16个字符" }
        edit.et_name.setText("新的昵称")
        edit.btn_sure.performClick()
        // Only a successful save finishes the edit screen, so waiting on isFinishing tells the
        // success apart from the refusal above.
        Host.waitFor { edit.isFinishing }
        assertEquals("昵称修改成功", lastToast())
        // Pausing and resuming the kept profile makes it load again, which is how the new name
        // reaches it.
        info.pause().resume()
        Host.waitFor { info.get().tv_name.text == "新的昵称" }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun avatarIsPickedCompressedUploadedAndShown() {
        freshUser()
        // The camera permission is granted beforehand, so choosing the take-photo entry goes
        // straight to the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val edit = launch(UserInfoEditActivity::class.java, profileRow { it.btn_avatar }).get()
        // Taps the avatar, taps the given entry of the bottom sheet and checks that the picker was
        // started. The TAKE extra shows which entry asks the picker to take a photo.
        fun choose(option: Int): Intent {
            edit.findViewById<ImageView>(R.id.iv_avatar).performClick()
            Host.settle(100)
            ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rv_bottom_select).getChildAt(option).performClick()
            return nextStarted(edit)!!.also { assertEquals(ImageGridActivity::class.java.name, it.component!!.className) }
        }
        assertFalse(choose(1).getBooleanExtra("TAKE", false)) // 相册
        val pick = choose(0) // 拍照
        assertTrue(pick.getBooleanExtra("TAKE", false))

        // the picker opens the camera app, which writes an 800x800 photo where it is told
        val picker = launch(ImageGridActivity::class.java, pick).get()
        val camera = nextStarted(picker)!!
        // The photo is written where the picker told the camera to write it: under the app's
        // pictures folder, with the last path segment of the EXTRA_OUTPUT uri.
        val photo = File(picker.getExternalFilesDir(Environment.DIRECTORY_PICTURES), camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment!!)
        // Random opaque pixels from a fixed seed compress poorly. The JPEG written at quality 95
        // is therefore large enough for the size check after the upload to mean something.
        val pixels = IntArray(800 * 800).apply { val r = Random(1); indices.forEach { this[it] = r.nextInt() or (0xFF shl 24) } }
        photo.outputStream().use { Bitmap.createBitmap(pixels, 800, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, it) }
        // The camera's result goes to the picker first, and the picker's own result is then handed
        // to the edit screen, chained as the framework would.
        shadowOf(picker).receiveResult(camera, Activity.RESULT_OK, null)
        shadowOf(edit).receiveResult(pick, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        Host.waitFor { edit.findViewById<ImageView>(R.id.iv_avatar).loaded() }

        edit.onBackPressed()
        Host.waitFor { edit.isFinishing }
        assertEquals("头像上传成功", lastToast())
        // The first two bytes 0xFF 0xD8 are the JPEG start-of-image marker, so the server holds a
        // JPEG. It must also be smaller than the photo written above.
        val sent = URL(serverUser().photoUrl).readBytes()
        assertEquals(0xFF.toByte(), sent[0]); assertEquals(0xD8.toByte(), sent[1])
        assertTrue("compressed: ${sent.size} < ${photo.length()}", sent.size < photo.length())

        info.pause().resume()
        Host.waitFor { info.get().findViewById<ImageView>(R.id.iv_avatar).loaded() }
    }

    @Test
    fun labelsFromServerSelectAndSave() {
        freshUser()
        val labelIntent = profileRow { it.btn_tag }
        var screen = launch(UserLabelEditActivity::class.java, labelIntent).get()
        // Labels are found through the layout manager, so only positions that are currently laid
        // out can be read.
        fun label(i: Int) = screen.rv_label.layoutManager!!.findViewByPosition(i)!!
        // Each label is read after a short settle and kept only if selected. The result is the
        // selected labels' texts in list order.
        fun shown() = (0 until screen.rv_label.adapter!!.itemCount).map { Host.settle(50); label(it) }
            .filter { it.isSelected }.map { it.findViewById<TextView>(R.id.tv_label).text.toString() }
        // Three categories plus at least one laid-out label show that the server's data has been
        // bound.
        Host.waitFor { screen.ll_category.childCount == 3 && screen.rv_label.childCount > 0 }
        assertEquals(listOf("服务方向", "可工作时...", "语言能力"), (0 until 3).map { (screen.ll_category.getChildAt(it) as TextView).text.toString() })

        fun tap(vararg i: Int) = i.forEach { label(it).performClick(); Host.settle(50) }
        // multi-select: each tap toggles its label
        assertEquals("多选", screen.tv_select_type.text.toString())
        // Each tap toggles, so tapping 1 twice leaves only 0 and 3 selected.
        tap(0, 1, 3, 1)
        assertEquals(listOf("情感聊天", "人生导向"), shown())
        // single-select: a tap replaces the choice, a second tap clears it
        screen.ll_category.getChildAt(1).performClick(); Host.settle(50)
        assertEquals("单选", screen.tv_select_type.text.toString())
        // Tapping 2 after 0 leaves only 2, and the next tap on 2 clears it.
        tap(0, 2)
        assertEquals(listOf("周末"), shown())
        tap(2)
        assertEquals(listOf<String>(), shown())
        // Selected again so the saved set holds one label from this category.
        tap(2)

        // Leaving the screen is what saves the labels, confirmed by the toast.
        screen.onBackPressed()
        Host.waitFor { screen.isFinishing }
        assertEquals("标签更新成功", lastToast())
        // The server keeps three label ids: two chosen in the first category and one in the
        // second.
        assertEquals(listOf(1, 4, 10), DataProvider.dataService.getUserLabelList().blockingFirst().data.userLabelList!!.sorted())

        // Relaunched from the same intent, the screen must show the saved choice in each category.
        screen = launch(UserLabelEditActivity::class.java, labelIntent).get()
        Host.waitFor { screen.rv_label.childCount > 0 }
        assertEquals(listOf("情感聊天", "人生导向"), shown())
        screen.ll_category.getChildAt(1).performClick(); Host.settle(50)
        assertEquals(listOf("周末"), shown())
    }
}
