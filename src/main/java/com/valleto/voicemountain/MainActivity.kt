/*
 * The main screen holds four bottom tabs. afterCreate registers with EventBus, puts each tab
 * button into mTabButtons and selects the home tab. tabSelected hides the current fragment, then
 * shows the new one or adds it, with the tab name as its fragment tag, and recolours the status
 * bar. The study tab never swaps fragments: it opens LoginActivity when no token is stored, or
 * else jumps out through MiniProgramJumpUtils. onResume binds the push alias once a phone number
 * exists, and a LogoutEvent finishes the activity.
 */
package com.valleto.voicemountain

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import com.valleto.voicemountain.base.BaseActivity
import com.valleto.voicemountain.college.CollegeFragment
import com.valleto.voicemountain.event.LogoutEvent
import com.valleto.voicemountain.home.HomeFragment
import com.valleto.voicemountain.login.LoginActivity
import com.valleto.voicemountain.mine.MineFragment
import com.valleto.voicemountain.push.PushUtils
import com.valleto.voicemountain.service.SpProvider
import com.valleto.voicemountain.utils.MiniProgramJumpUtils
import com.valleto.voicemountain.workbench.WorkbenchFragment

import java.util.HashMap

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : BaseActivity() {

    companion object {
        /**
         * Each tab name is both the key in mTabButtons and the fragment tag in the
         * FragmentManager, so the names must stay distinct.
         */
        const val TAB_HOME = "大厅"
        const val TAB_WORK = "工作台"
        const val TAB_STUDY = "学院"
        const val TAB_MINE = "我的"

        private const val EXTRA_TAB = "tab"

        fun createIntent(context: Context): Intent{
            val intent = Intent(context, MainActivity::class.java)
            // CLEAR_TASK together with NEW_TASK clears the existing task, so MainActivity starts
            // as its root, for example after login.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            return intent
        }
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_main
    }

    private val mTabButtons = HashMap<String, TextView>()

    /**
     * Empty at first, so the first tabSelected(TAB_HOME) passes the equality check and finds no
     * fragment to hide.
     */
    private var mCurrentTab: String = ""

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if(intent != null){
            // Any other name is also taken: "x" would add a HomeFragment tagged "x" and find no
            // button to select.
            val tab = intent?.getStringExtra(EXTRA_TAB)
            if (tab != null) {
                tabSelected(tab)
            }
        }
    }

    /**
     * Set only once a phone number is found, so every resume checks again until the user has
     * logged in; after that it binds only once for this instance.
     */
    private var hasBindPush = false

    override fun onResume() {
        super.onResume()
        if (!hasBindPush) {
            val phone = SpProvider.spUtils.getString(Constant.KEY_PHONE)
            if (!TextUtils.isEmpty(phone)) {
                hasBindPush = true
                PushUtils.bindAlias(this, phone)
            }
        }
    }

    override fun afterCreate() {
        super.afterCreate()

        EventBus.getDefault().register(this)

        findViewById<TextView>(R.id.tab_home).setOnClickListener {
            tabSelected(TAB_HOME)
        }
        mTabButtons.put(TAB_HOME, findViewById(R.id.tab_home))

        findViewById<TextView>(R.id.tab_work).setOnClickListener {
            tabSelected(TAB_WORK)
        }
        mTabButtons.put(TAB_WORK, findViewById(R.id.tab_work))

        findViewById<TextView>(R.id.tab_study).setOnClickListener {
            tabSelected(TAB_STUDY)
        }
        mTabButtons.put(TAB_STUDY, findViewById(R.id.tab_study))

        findViewById<TextView>(R.id.tab_mine).setOnClickListener {
            tabSelected(TAB_MINE)
        }
        mTabButtons.put(TAB_MINE, findViewById(R.id.tab_mine))

        // Builds and shows HomeFragment when the activity is created.
        tabSelected(TAB_HOME)
    }

    private fun tabSelected(tab: String) {
        if (mCurrentTab == tab) {
            return
        }
        // Returns before the transaction starts, so mCurrentTab and the selected button stay on
        // the previous tab.
        if (TAB_STUDY == tab) {
            if (TextUtils.isEmpty(SpProvider.spUtils.getString(Constant.KEY_TOKEN, ""))) {
                startActivity(Intent(this, LoginActivity::class.java))
            } else {
                MiniProgramJumpUtils.getInstance().jump2College()
            }
            return
        }
        val ft = supportFragmentManager.beginTransaction()
        // Looked up with the old tag before mCurrentTab is overwritten below; swapping these steps
        // would hide nothing.
        val currentFragmentByTag = supportFragmentManager.findFragmentByTag(mCurrentTab)
        if (currentFragmentByTag != null) {
            ft.hide(currentFragmentByTag)
        }
        mTabButtons.get(mCurrentTab)?.isSelected = false
        mCurrentTab = tab

        // Home gets a transparent status bar with content drawn beneath it; the other tabs get a
        // solid colour.
        when (tab) {
            TAB_WORK -> setStatusBar(false, Color.parseColor("#F6F6F6"))
            TAB_MINE -> setStatusBar(false, Color.parseColor("#FFE300"))
            TAB_STUDY -> setStatusBar(false, Color.parseColor("#FFFFFF"))
            else -> setStatusBar(true, Color.WHITE)
        }

        val tabFragment = supportFragmentManager.findFragmentByTag(mCurrentTab)

        // Each fragment is created once and is then only hidden and shown, so it keeps its state
        // across tab switches.
        if(tabFragment == null){
            val fragment = when(mCurrentTab){
                TAB_STUDY -> CollegeFragment()
                TAB_WORK -> WorkbenchFragment()
                TAB_MINE -> MineFragment()
                else -> HomeFragment()
            }
            ft.add(R.id.view_page_container, fragment ,mCurrentTab)
        }else{
            ft.show(tabFragment)
        }
        mTabButtons.get(mCurrentTab)?.isSelected = true
        // A single commit applies the hide and the add or show together.
        ft.commit()
    }

    private fun setStatusBar(hideStatusBarBackground: Boolean, color: Int) {
        val window = window
        // 允许绘制系统栏背景，以便设置状态栏颜色
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // The first branch clears translucency and lays content out under the status bar; the
        // second resets the UI flags so the layout starts below a solid bar.
        if (hideStatusBarBackground) {
            // 取消设置Window半透明的Flag
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            // 设置状态栏为透明
            window.statusBarColor = Color.TRANSPARENT
            // 内容延伸到状态栏下方
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
        } else {
            // 设置状态栏颜色
            window.statusBarColor = color
            // 允许绘制系统栏背景
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            // 恢复默认的系统UI显示
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in afterCreate, so the bus no longer delivers to this
        // destroyed activity.
        EventBus.getDefault().unregister(this)
    }

    /**
     * Delivered on the main thread, so finish runs safely from any posting thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun logout(event: LogoutEvent) {
        finish()
    }

}
