/*
 * Provides the common screen setup for activities. onCreate turns off the transition animation,
 * inflates the shared base layout, puts the subclass layout from getContentViewId into the
 * StatusView, and only then calls afterCreate, so subclasses can look up their views there. The
 * setTitle variants fill in the shared title bar and color the status bar to match. One loading
 * dialog and one CompositeDisposable are shared by the whole screen, and onDestroy closes both.
 */
package com.valleto.voicemountain.base

import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.valleto.voicemountain.R
import com.valleto.voicemountain.widget.StatusBarUtil
import com.valleto.voicemountain.widget.StatusView
import com.valleto.voicemountain.widget.TitleView

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

abstract class BaseActivity : AppCompatActivity() {

    // 等待框
    private val mLoadingDialog: ProgressDialog by lazy { ProgressDialog(this) }

    // Disposable集合
    private val compositeDisposable by lazy { CompositeDisposable() }

    /**
     * Returning 0 leaves base_content without a subclass layout.
     */
    abstract fun getContentViewId(): Int

    /**
     * This hook runs last in onCreate, after the content view is in place.
     */
    open fun afterCreate() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //关闭页面过渡动画
        overridePendingTransition(0, 0)
        setContentView(R.layout.activity_base)
        if (getContentViewId() != 0) {
            findViewById<StatusView>(R.id.base_content).setViewContent(getContentViewId())
        }
        afterCreate()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A request disposed here never hides its loading dialog, so it is closed with the screen.
        hideDialogLoading()
        dispose()
    }

    override fun finish() {
        super.finish()
        //关闭页面过渡动画
        overridePendingTransition(0, 0)
    }

    @JvmOverloads
    fun setTitle(title: String, bgColor: Int, isAnti: Boolean = false) {
        val baseTitle = findViewById<TitleView>(R.id.base_title)
        baseTitle.visibility = View.VISIBLE
        baseTitle.findViewById<TextView>(R.id.title_tv_title).text = title
        baseTitle.findViewById<TextView>(R.id.title_tv_title)
            .setTextColor(if (isAnti) Color.parseColor("#343434") else Color.parseColor("#FFFFFF"))
        baseTitle.findViewById<ImageView>(R.id.title_btn_back).setOnClickListener { onBackPressed() }
        baseTitle.setBackgroundColor(bgColor)
        StatusBarUtil.setStatusBarColor(this, bgColor)
    }

    /**
     * This variant leaves the title text color at its layout default. It also shows title_tv_right
     * with the given text and click listener.
     */
    fun setTitle(
        title: String,
        bgColor: Int,
        rightTxt: String,
        rightTxtClickListener: View.OnClickListener
    ) {
        val baseTitle = findViewById<TitleView>(R.id.base_title)
        baseTitle.visibility = View.VISIBLE
        baseTitle.findViewById<TextView>(R.id.title_tv_title).text = title
        baseTitle.findViewById<ImageView>(R.id.title_btn_back).setOnClickListener { onBackPressed() }
        baseTitle.setBackgroundColor(bgColor)
        baseTitle.findViewById<TextView>(R.id.title_tv_right).text = rightTxt
        baseTitle.findViewById<TextView>(R.id.title_tv_right).visibility = View.VISIBLE
        baseTitle.findViewById<TextView>(R.id.title_tv_right).setOnClickListener(rightTxtClickListener)
        StatusBarUtil.setStatusBarColor(this, bgColor)
    }

    /**
     * 显示等待框
     */
    open fun showDialogLoading(msg: String? = "加载中...") {
        // The message is set before the visibility check. A second call while the dialog is
        // showing just swaps the text without showing it again.
        mLoadingDialog.setContent(msg)
        if (mLoadingDialog.isShowing) return
        mLoadingDialog.show()
    }

    /**
     * 隐藏等待框
     */
    open fun hideDialogLoading() {
        mLoadingDialog.dismiss()
    }

    /**
     * 加入Disposable集合
     */
    open fun addDisposable(disposable: Disposable?) {
        // disposable must not be null, because !! throws NullPointerException.
        compositeDisposable.add(disposable!!)
    }

    /**
     * 销毁
     */
    open fun dispose() {
        compositeDisposable.dispose()
    }
}
