/*
 * Tests real-name certification end to end with native Robolectric graphics. Step one checks the
 * name and ID on the server. Three picture steps each pick, compress and upload a photo. The
 * result screen shows reviewing, passed or rejected, and the mine tab's hint follows. pick drives
 * the picker activity by hand, passing each started intent and result between screens through
 * Robolectric shadows and writing the camera's output file itself. certify and endReview, from
 * this package, submit a certification directly and make its review due; withConfig lengthens
 * reviewSeconds so a review cannot end while a test still checks the reviewing state.
 */
package com.valleto.voicemountain.certification

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.lzy.imagepicker.ui.ImageGridActivity
import com.valleto.voicemountain.MainActivity
import com.valleto.voicemountain.R
import com.valleto.voicemountain.host.Host
import com.valleto.voicemountain.lastToast
import com.valleto.voicemountain.freshUser
import com.valleto.voicemountain.launch
import com.valleto.voicemountain.nextStarted
import com.valleto.voicemountain.service.DataProvider
import com.valleto.voicemountain.wallet.withConfig
import kotlinx.android.synthetic.main.activity_certificate_result.*
import kotlinx.android.synthetic.main.activity_user_info_certificate.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.time.LocalDate
import kotlin.random.Random

/** NATIVE graphics: the Luban stand-in decodes and re-encodes real pictures. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CertificationTest {

    /**
     * Returns the controller, not the activity, so a test can pause and resume the tab later to
     * reload it.
     */
    private fun mineTab(): ActivityController<MainActivity> = launch(MainActivity::class.java)
        .also { it.get().findViewById<View>(R.id.tab_mine).performClick() }

    private fun hint(main: Activity) = main.findViewById<TextView>(R.id.tv_certificate_hint).text.toString()

    /**
     * Peeks without removing, so nextStarted can still take the same intent afterwards.
     */
    private fun started(from: Activity) = shadowOf(from).peekNextStartedActivity()

    /** A photo over Luban's 100 KB threshold, so it is really compressed. */
    private fun photo(): ByteArray {
        // Random opaque pixels barely compress, so an 800x600 picture at JPEG quality 95 lands
        // well above the compression threshold.
        val bmp = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)
        // OR with -0x1000000 sets the top byte of each ARGB pixel, its alpha, to full, so every
        // pixel is opaque.
        bmp.setPixels(IntArray(800 * 600) { Random.nextInt() or -0x1000000 }, 0, 800, 0, 0, 800, 600)
        return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
    }

    /** Picks a picture as a user does: the take-photo button (the preview once one is picked), "拍照", and the camera behind the picker stand-in taking [bytes]. */
    private fun pick(screen: Activity, bytes: ByteArray) {
        val take = screen.findViewById<View>(R.id.btn_take_pic)
        (if (take.visibility == View.VISIBLE) take else screen.findViewById<View>(R.id.iv_pic)).performClick()
        val rv = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rv_bottom_select)
        // The bottom sheet lays out its two options asynchronously.
        Host.waitFor { rv.childCount == 2 }
        assertEquals(listOf("拍照", "相册"), Host.texts(rv))
        rv.getChildAt(0).performClick()
        val toPicker = shadowOf(screen).nextStartedActivityForResult
        // Also removes the same start from the plain started list, so started(screen) later sees
        // only what follows the pick.
        shadowOf(screen).nextStartedActivity
        // Granted before setup, because building the picker with this intent already starts the
        // camera, which is read next.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val picker = Robolectric.buildActivity(ImageGridActivity::class.java, toPicker.intent).setup().get()
        val camera = shadowOf(picker).nextStartedActivityForResult.intent
        shadowOf(picker).nextStartedActivity
        // The camera intent's EXTRA_OUTPUT names the file the picker will read; the test writes
        // the bytes there, in the picker's external pictures directory, as a camera would.
        val out = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment!!
        File(picker.getExternalFilesDir(Environment.DIRECTORY_PICTURES), out).writeBytes(bytes)
        // Returns OK to the picker first, then hands the picker's own result code and intent to
        // the screen, the same order as a real camera and picker.
        shadowOf(picker).receiveResult(camera, Activity.RESULT_OK, null)
        shadowOf(screen).receiveResult(toPicker.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
    }

    @Test
    fun stepOneFromMineTabChecksNameAndIdOnServer() {
        freshUser()
        val main = mineTab().get()
        Host.waitFor { hint(main) == "未实名" }
        main.findViewById<View>(R.id.btn_certificate).performClick()
        val info = launch(UserInfoCertificateActivity::class.java, nextStarted(main)).get()
        info.btn_next.performClick()
        assertEquals("请输入姓名", lastToast())
        info.iet_name.content = "赵实名"
        info.btn_next.performClick()
        assertEquals("请输入身份证号", lastToast())

        val id = idNumber(LocalDate.of(1992, 3, 4))
        // Changes only the last character, so the number keeps its length but is no longer valid.
        info.iet_id.content = id.dropLast(1) + (if (id.last() == '0') '1' else '0')
        info.btn_next.performClick()
        Host.waitFor { lastToast() == "身份证号格式不正确" }
        // A rejected ID starts no next screen.
        assertNull(started(info))

        info.iet_id.content = id
        info.btn_next.performClick()
        Host.waitFor { started(info) != null }
        val next = nextStarted(info)!!
        assertEquals(UserPicCertificateActivity::class.java.name, next.component!!.className)
        // Uses -1 as the default, so a missing type extra fails the assert.
        assertEquals(0, next.getIntExtra("type", -1))
    }

    @Test
    fun picturesArePickedCompressedUploadedAndSubmitted() {
        freshUser()
        val info = launch(UserInfoCertificateActivity::class.java).get()
        info.iet_name.content = "钱图片"
        info.iet_id.content = idNumber(LocalDate.of(1988, 8, 8))
        info.btn_next.performClick()
        Host.waitFor { started(info) != null }
        var screen = launch(UserPicCertificateActivity::class.java, nextStarted(info)).get()
        screen.findViewById<View>(R.id.btn_next).performClick()
        assertEquals("请先选择图片", lastToast())

        // A file that is no picture: the server's message, and the step stays.
        pick(screen, "not a picture".toByteArray())
        screen.findViewById<View>(R.id.btn_next).performClick()
        Host.waitFor { lastToast() == "请上传图片文件" }
        assertNull(started(screen))

        val big = photo()
        val steps = ArrayList<Activity>()
        // With a one-hour review, the result screen is sure to show reviewing when it opens.
        withConfig("reviewSeconds", 3600) {
            for (step in listOf("上传身份证正面照", "上传身份证反面照", "上传手持身份证正面照")) {
                assertEquals(step, screen.findViewById<TextView>(R.id.tv_pic_hint).text.toString())
                // Only the first step gets the large photo, so the front image is the one checked
                // for compression; the other two get the server's small PNG.
                pick(screen, if (steps.isEmpty()) big else png())
                // Once a picture is chosen the take button hides, which is why pick then taps
                // iv_pic instead.
                assertEquals(View.GONE, screen.findViewById<View>(R.id.btn_take_pic).visibility)
                screen.findViewById<View>(R.id.btn_next).performClick()
                // Fixed in a val so the wait checks this step's screen, not the one screen is
                // reassigned to below.
                val from = screen
                Host.waitFor { started(from) != null }
                steps += screen
                // After the third step no picture screen follows, so screen stays the last step,
                // the one that started the result screen.
                if (steps.size < 3) screen = launch(UserPicCertificateActivity::class.java, nextStarted(screen)).get()
            }
        }
        // UserCertificateEvent closes step one and every picture step.
        assertTrue(info.isFinishing && steps.all { it.isFinishing })
        val result = launch(CertificateResultActivity::class.java, nextStarted(screen)).get()
        Host.waitFor { result.tv_status.text == "实名认证审核中..." }
        assertEquals("返回", result.btn_option.text.toString())

        // Downloads the stored front picture from the URL the result API returns.
        val front = URL(DataProvider.dataService.userCertificateResult().ok().photoUrl).readBytes()
        // Checks the first two bytes and that the stored file is smaller than the photo picked,
        // showing the upload was compressed before sending.
        assertTrue(front[0] == 0xFF.toByte() && front[1] == 0xD8.toByte() && front.size < big.size)
    }

    @Test
    fun resultShowsReviewingThenPassedAndMineTabFollows() {
        val user = freshUser()
        // a review that lasts until this test ends it, so a slow start cannot outrun it
        withConfig("reviewSeconds", 3600) { certify("孙通过", idNumber(LocalDate.of(1985, 1, 2))) }
        val mainCtl = mineTab()
        val main = mainCtl.get()
        Host.waitFor { hint(main) == "审核中" }
        main.findViewById<View>(R.id.btn_certificate).performClick()
        val reviewing = launch(CertificateResultActivity::class.java, nextStarted(main)).get()
        Host.waitFor { reviewing.tv_status.text == "实名认证审核中..." }
        assertTrue(reviewing.tv_desc.text.startsWith("大约需要1-3个工作日"))

        endReview(user)
        // A new result screen, since the open one loaded its status before the review ended.
        val passed = launch(CertificateResultActivity::class.java).get()
        Host.waitFor { passed.tv_status.text == "身份信息认证成功" }
        assertEquals("孙通过\t男", passed.tv_info.text.toString())
        // The ID shows with the eight birth-date digits that idNumber places after 110101 masked.
        assertTrue(passed.tv_id.text.matches(Regex("110101\\*{8}\\d{3}[\\dX]")))
        assertEquals(View.VISIBLE, passed.rl_info.visibility)
        passed.btn_option.performClick()
        assertTrue(passed.isFinishing)
        // Pausing and resuming makes the tab reload its certification state.
        mainCtl.pause().resume()
        Host.waitFor { hint(main) == "已实名" }
        // the gender from the ID shows once it is verified
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.iv_gender).visibility)
    }

    @Test
    fun rejectedResultOffersReapply() {
        val user = freshUser()
        // Someone born twelve years ago falls under the age limit that the rejection text states.
        certify("周少年", idNumber(LocalDate.now().minusYears(12)))
        endReview(user)
        val main = mineTab().get()
        Host.waitFor { hint(main) == "实名未过" }
        main.findViewById<View>(R.id.btn_certificate).performClick()
        val rejected = launch(CertificateResultActivity::class.java, nextStarted(main)).get()
        Host.waitFor { rejected.tv_status.text == "身份信息审核未通过" }
        assertTrue(rejected.tv_desc.text.contains("未满16周岁，无法完成实名认证"))
        assertEquals("重新申请", rejected.btn_option.text.toString())
        rejected.btn_option.performClick()
        // Reapplying starts step one again and finishes the result screen.
        assertEquals(UserInfoCertificateActivity::class.java.name, nextStarted(rejected)!!.component!!.className)
        assertTrue(rejected.isFinishing)
    }
}
