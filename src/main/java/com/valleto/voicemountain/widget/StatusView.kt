/*
 * A FrameLayout that holds content, progress, error and empty children and shows one at a time.
 * The progress, empty and error layout ids come from StatusView XML attributes, and the content id
 * comes only from setViewContent. Each view is inflated and added the first time it is shown or
 * requested, then cached in mViews. Showing a type hides every cached view and then makes the
 * chosen one visible.
 */
package com.valleto.voicemountain.widget

import android.content.Context
import android.util.AttributeSet
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import com.valleto.voicemountain.R

/**
 * 通过样式StatusView定制progress/empty/error布局
 */
class StatusView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    companion object {
        /**
         * 内容
         */
        private const val VIEW_CONTENT = 1
        /**
         * 进度条/加载中
         */
        private const val VIEW_PROGRESS = 2
        /**
         * 错误/失败
         */
        private const val VIEW_ERROR = 3
        /**
         * 空/没有数据
         */
        private const val VIEW_EMPTY = 4
    }

    /**
     * 自定义 各种布局的 Layout Id
     */
    private val mLayoutIds: SparseArray<Int> = SparseArray<Int>()

    /**
     * 已加载的各类型view
     */
    private val mViews = SparseArray<View>()

    /**
     * 延迟LayoutInflater初始化
     */
    private val mLayoutInflater: LayoutInflater by lazy { LayoutInflater.from(context) }

    init {
        init(context, attrs)
    }

    /**
     * 初始化自定义属性
     */
    private fun init(context: Context, attrs: AttributeSet?) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.StatusView)
        // A missing attribute stores 0, which getViewByType treats as no layout, so that state
        // shows nothing.
        mLayoutIds.put(VIEW_PROGRESS, a.getResourceId(R.styleable.StatusView_sl_layout_progress, 0))
        mLayoutIds.put(VIEW_EMPTY, a.getResourceId(R.styleable.StatusView_sl_layout_empty, 0))
        mLayoutIds.put(VIEW_ERROR, a.getResourceId(R.styleable.StatusView_sl_layout_error, 0))
        a.recycle()
    }

    /**
     * 显示正文布局
     */
    fun showViewContent() {
        showViewByType(VIEW_CONTENT)
    }

    /**
     * 设置 内容View样式id
     *
     * @param layoutId 内容视图的布局样式id
     */
    fun setViewContent(layoutId: Int) {
        // Unlike the other setters, this one shows the content at once. Once a content view is
        // cached, a new id is ignored because getViewByType returns the cached view.
        mLayoutIds.put(VIEW_CONTENT, layoutId)
        showViewContent()
    }

    /**
     * 获取 内容View
     */
    fun getViewContent(): View? {
        return getViewByType(VIEW_CONTENT)
    }

    /**
     * 显示进度动画布局
     */
    fun showViewProgress() {
        showViewByType(VIEW_PROGRESS)
    }

    /**
     * 设置 加载中布局的id
     *
     * @param layoutId 加载中视图的布局id
     */
    fun setViewProgress(layoutId: Int) {
        // This takes effect only if no progress view has been inflated yet.
        mLayoutIds.put(VIEW_PROGRESS, layoutId)
    }

    /**
     * 获取 加载中View
     */
    fun getViewProgress(): View? {
        // Requesting a view that is not inflated yet adds it with its layout's own visibility,
        // alongside any view already showing.
        return getViewByType(VIEW_PROGRESS)
    }

    /**
     * 显示错误/失败点击布局
     */
    fun showViewError() {
        showViewByType(VIEW_ERROR)
    }

    /**
     * 设置 加载失败布局的id
     *
     * @param layoutId 加载失败视图的布局id
     */
    fun setViewError(layoutId: Int) {
        mLayoutIds.put(VIEW_ERROR, layoutId)
    }

    /**
     * 获取 加载失败View
     */
    fun getViewError(): View? {
        return getViewByType(VIEW_ERROR)
    }

    /**
     * 显示空布局
     */
    fun showViewEmpty() {
        showViewByType(VIEW_EMPTY)
    }

    /**
     * 设置 当View为空时显示的布局id
     *
     * @param layoutId 空状态视图的布局id
     */
    fun setViewEmpty(layoutId: Int) {
        mLayoutIds.put(VIEW_EMPTY, layoutId)
    }

    /**
     * 获取 空布局View
     */
    fun getViewEmpty(): View? {
        return getViewByType(VIEW_EMPTY)
    }

    /**
     * 获取对应类型的布局View
     *
     * @param type 需要获取的布局类型
     * @return 如果存在，则返回对应View，否则返回null
     */
    private fun getViewByType(type: Int): View? {
        // The cache is checked first. On a miss, the layout is inflated with attachToRoot false so
        // this layout's params apply, then stored and added. Returns null when no id or id 0 is
        // registered for the type.
        var view: View? = mViews[type]
        if (view == null) {
            val layoutId = mLayoutIds[type]
            if (layoutId != null && layoutId != 0) {
                view = mLayoutInflater.inflate(layoutId, this, false)
                mViews.put(type, view)
                addView(view)
            }
        }
        return view
    }

    /**
     * 显示对应类型的view
     *
     * @param type 需要显示的View类型
     */
    private fun showViewByType(type: Int) {
        // Only views already inflated are hidden. If the requested type has no layout, every view
        // ends up hidden.
        val count = mViews.size()
        for (index in 0 until count) {
            mViews.valueAt(index)?.visibility = View.GONE
        }
        getViewByType(type)?.visibility = View.VISIBLE
    }
}
