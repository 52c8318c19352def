/*
 * Checks the promotion screen and the coupon list against the test server. The promotion test
 * compares the counts with the server's promotion data and decodes the shown QR image with ZXing.
 * It then opens the share poster and runs its save button through a refused permission, a folder
 * that cannot be made and a successful write. The coupon tests open the list in its common mode
 * and check each row's style by status, the use button and the empty view. The class runs on a
 * tall screen qualifier.
 */
package com.valleto.voicemountain.mine

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.TransitionDrawable
import android.os.Environment
import android.view.View
import android.widget.ImageView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.valleto.voicemountain.*
import com.valleto.voicemountain.host.Host
import com.valleto.voicemountain.mine.promotion.*
import com.valleto.voicemountain.mine.redpacket.CouponListActivity
import com.valleto.voicemountain.mine.wallet.WalletActivity
import com.valleto.voicemountain.service.DataProvider
import java.io.File
import kotlinx.android.synthetic.main.activity_coupon_list.*
import kotlinx.android.synthetic.main.activity_promotion.*
import kotlinx.android.synthetic.main.item_coupon.view.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1200dp")
class PromotionCouponTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun codeCountsSharePosterAndSave() {
        login()
        val p = DataProvider.dataService.getPromotionData().blockingFirst().data
        val screen = launch(PromotionActivity::class.java).get()
        // The visit count is the sign that the promotion data has loaded; the other counts are
        // then read at once.
        Host.waitFor { screen.tv_visit_num.text == "${p.ipVisitNum}" }
        assertEquals("${p.registerSucceedNum}", screen.tv_register_num.text.toString())
        assertEquals("${p.realNameSucceedNum}", screen.tv_real_name_num.text.toString())
        Host.waitFor { screen.iv_code.loaded() }
        // the code shown is a QR code of the user's invite code
        val code = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888)
        // The drawable may still be a cross-fade, whose second layer is the final picture. It is
        // drawn into a 240 by 240 bitmap.
        screen.iv_code.drawable.let { (it as? TransitionDrawable)?.getDrawable(1) ?: it }.apply { setBounds(0, 0, 240, 240) }.draw(Canvas(code))
        // The bitmap's pixels feed a luminance source that ZXing binarises and decodes. The
        // decoded text must equal the invite code.
        val luminance = RGBLuminanceSource(240, 240, IntArray(240 * 240).also { code.getPixels(it, 0, 240, 0, 0, 240, 240) })
        assertEquals(p.inviteCode, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(luminance))).text)

        screen.btn_share.performClick()
        val share = nextStarted(screen)!!
        // The share intent carries the mini-program code url as wx_code for the poster screen.
        assertEquals(p.localWxacodeUrl, share.getStringExtra("wx_code"))
        val poster = launch(PromotionInnerActivity::class.java, share).get()
        // Both images must have loaded before saving, since the saved file is a drawing of the
        // poster.
        Host.waitFor { listOf(R.id.iv_avatar, R.id.iv_code).all { poster.findViewById<ImageView>(it).loaded() } }

        // refused: nothing is written
        val save = poster.findViewById<View>(R.id.btn_save)
        save.performClick()
        // The save button must ask for exactly the storage write permission.
        val asked = shadowOf(poster).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
        // The refusal is delivered by calling the activity's callback with the same request code.
        poster.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        Host.waitFor { lastToast() == "保存失败，请开启文件存储权限" }
        val dir = File(Environment.getExternalStorageDirectory(), "${poster.packageName}/images")
        // A folder that does not exist counts as empty.
        assertEquals(0, dir.listFiles()?.size ?: 0)

        // granted, but the folder can't be made: no success is claimed
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // A plain file put where the images folder should be makes creating that folder fail.
        dir.parentFile!!.mkdirs()
        dir.writeText("")
        save.performClick()
        Host.waitFor { lastToast() == "保存失败" }
        // Removing that file lets the next save create the folder.
        dir.delete()

        // granted: the poster is written as a picture file
        save.performClick()
        Host.waitFor { lastToast() == "保存成功，请前往相册查看" }
        val saved = dir.listFiles()!!.single()
        val picture = BitmapFactory.decodeFile(saved.path)
        assertNotNull(picture)
        val container = poster.findViewById<View>(R.id.rl_container)
        // The picture has the container's width and height, so the whole poster container is what
        // gets saved.
        assertEquals(container.width to container.height, picture.width to picture.height)
    }

    // The common intent opens the list for browsing, not the select mode the withdrawal form uses.
    private fun open() = launch(CouponListActivity::class.java, CouponListActivity.createCommonIntent(RuntimeEnvironment.getApplication())).get()

    @Test
    fun couponsInTheirStylesAndUseOpensTheWallet() {
        login()
        val coupons = DataProvider.dataService.couponList().blockingFirst().data.detailList!!
        // The server's coupons must include all three statuses, or the per-status checks below
        // would not cover every style.
        assertTrue(coupons.map { it.status }.containsAll(listOf(100, 200, 300)))
        val screen = open()
        // childCount counts only laid-out rows, so every coupon has to fit on the tall screen at
        // once.
        Host.waitFor { screen.rv_list.childCount == coupons.size }
        assertEquals(View.GONE, screen.view_empty.visibility)
        assertEquals(View.GONE, screen.ll_bottom.visibility)
        coupons.forEachIndexed { i, c ->
            val row = screen.rv_list.layoutManager!!.findViewByPosition(i)!!
            assertEquals(c.name, row.tv_name.text.toString())
            assertEquals("有效期至${c.useDateEnd}", row.tv_time.text.toString())
            // Status 100 alone gets the red amount and the use button. Status 300 alone shows the
            // invalid mark, and 200 says it was used.
            assertEquals(Color.parseColor(if (c.status == 100) "#E93323" else "#CACACA"), row.tv_amount.currentTextColor)
            assertEquals(if (c.status == 100) View.VISIBLE else View.GONE, row.btn_use.visibility)
            assertEquals(if (c.status == 300) View.VISIBLE else View.GONE, row.iv_invalid_hint.visibility)
            if (c.status == 200) assertEquals("已使用", row.tv_desc.text.toString())
        }
        screen.rv_list.layoutManager!!.findViewByPosition(0)!!.btn_use.performClick()
        // The use button of the first row opens the wallet.
        assertEquals(WalletActivity::class.java.name, nextStarted(screen)!!.component!!.className)
    }

    @Test
    fun noCouponsShowsTheEmptyView() {
        // A new account has no coupons, so the empty view must show and the adapter hold nothing.
        freshUser()
        val screen = open()
        Host.waitFor { screen.view_empty.visibility == View.VISIBLE }
        assertEquals(0, screen.rv_list.adapter!!.itemCount)
    }
}
