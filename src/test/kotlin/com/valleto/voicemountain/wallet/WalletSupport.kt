package com.valleto.voicemountain.wallet

import android.app.*
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.*
import android.widget.TextView
import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.bean.ImageItem
import com.lzy.imagepicker.ui.ImageGridActivity
import com.valleto.voicemountain.*
import com.valleto.voicemountain.event.WithdrawEvent
import com.valleto.voicemountain.host.Host
import com.valleto.voicemountain.mine.withdraw.*
import org.greenrobot.eventbus.Subscribe
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.*
import java.io.File
import java.time.Duration

const val UPGRADING = "十分抱歉，提现业务正在升级，暂时无法提现。若有疑问请联系平台客服。"

/** Seeded accounts besides the demo one: YFG not opened yet; born 1955, with channel 1000's month used up. */
const val YFG_UNOPENED = "13800138001"
const val ELDER = "13800138002"

fun seedUser(phone: String = SEED_PHONE): User = Host.server.state { userByPhone(phone)!! }

/** Gives a new account what a withdrawal needs: 个体工商户 opened, certification, a card (尾号1234) and these settlements (work id to amount), a day apart from yesterday. */
fun Store.withdrawable(u: User, vararg settles: Pair<Int, String>) {
    u.haohuoStatus = 3
    u.cert = Cert("110101199003074514", "王小明", null, null, null, now(), 2, null, now())
    cards += Card(nextId(), u.id, "中国工商银行", "6222021009991234", "", "1020000", "", "")
    settles.forEachIndexed { i, (w, a) -> addSettlement(u, w, a.toBigDecimal(), now() - (i + 1) * 86400000L) }
}

/** Sets a switch of the server's config for [block], then puts it back. */
fun <T> withConfig(key: String, value: Any, block: () -> T): T {
    val old = Host.start().state { cfg.get(key).also { cfg.add(key, jv(value)) } }
    try {
        return block()
    } finally {
        Host.server.state { cfg.add(key, old) }
    }
}

/** Counts the WithdrawEvents posted while it is registered. */
class Events {
    var count = 0

    @Subscribe
    fun on(event: WithdrawEvent) {
        count++
    }
}

fun lastDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

fun Dialog.text(id: Int): String? = findViewById<TextView>(id)?.text?.toString()

/** The row at [pos] as its adapter binds it (off screen). */
fun RecyclerView.row(pos: Int): View = adapter!!.createViewHolder(this, adapter!!.getItemViewType(pos)).also { adapter!!.bindViewHolder(it, pos) }.itemView

fun RecyclerView.allTexts(): List<String> = (0 until adapter!!.itemCount).flatMap { Host.texts(row(it)) }

fun RecyclerView.clickRow(pos: Int) {
    scrollToPosition(pos)
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 1920)
    findViewHolderForAdapterPosition(pos)!!.itemView.performClick()
}

/** Scrolls to the end as a fling does, so the list asks for its next page. */
fun RecyclerView.scrollToEnd() {
    smoothScrollToPosition(adapter!!.itemCount - 1)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
}

/** Waits until [from] starts an activity of [cls] and returns its intent (other starts are passed over). */
fun started(from: Activity, cls: Class<*>): Intent {
    var found: Intent? = null
    Host.waitFor {
        found = generateSequence { nextStarted(from) }.firstOrNull { it.component?.className == cls.name }
        found != null
    }
    return found!!
}

fun startedNames(from: Activity): List<String> = generateSequence { nextStarted(from) }.map { it.component!!.className }.toList()

/** A front and a back picture from the album (answered as the picker stand-in does), then next. */
fun sendYfgPictures(auth: YFGAuthActivity) {
    for ((button, name) in listOf(R.id.btn_take_pic_front to "front", R.id.btn_take_pic_back to "back")) {
        auth.findViewById<View>(button).performClick()
        lastDialog()!!.findViewById<RecyclerView>(R.id.rv_bottom_select).clickRow(1)
        val picker = started(auth, ImageGridActivity::class.java)
        val file = File(auth.cacheDir, "$name.png")
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val items = arrayListOf(ImageItem().apply { path = file.path })
        shadowOf(auth).receiveResult(picker, ImagePicker.RESULT_CODE_ITEMS, Intent().putExtra(ImagePicker.EXTRA_RESULT_ITEMS, items))
    }
    auth.findViewById<View>(R.id.btn_next).performClick()
}

/** Runs the YFG authorisation that [from] started with [request], and hands its result back. */
fun authoriseYfg(from: Activity, request: Intent) {
    val auth = launch(YFGAuthActivity::class.java, request).get()
    sendYfgPictures(auth)
    Host.waitFor { auth.isFinishing }
    shadowOf(from).receiveResult(request, shadowOf(auth).resultCode, shadowOf(auth).resultIntent)
}
