/*
 * Provides the common fragment setup. onCreateView inflates the shared fragment layout and puts
 * the subclass layout into its StatusView. After the view exists, create makes a fresh
 * CompositeDisposable and then afterCreate runs. onDestroyView disposes it, so subscriptions last
 * only as long as the view. Loading-dialog calls are handed to the host activity.
 */
package com.valleto.voicemountain.base

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.valleto.voicemountain.R
import com.valleto.voicemountain.widget.StatusView

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

abstract class BaseFragment : Fragment() {
    /**
     * This stays null until onViewCreated. Before that, addDisposable does nothing.
     */
    private var compositeDisposable: CompositeDisposable? = null

    abstract fun getContentViewId(): Int

    open fun afterCreate() {}

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_base, container, false)
        view.findViewById<StatusView>(R.id.base_status).setViewContent(getContentViewId())
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // create must run before afterCreate so subclasses can add disposables there. Each
        // recreated view gets a new set, because the old one was disposed.
        create()
        afterCreate()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        dispose()
    }

    /**
     * 当前视图，视图已销毁时抛出异常
     */
    fun requireView(): View = view!!

    /**
     * 显示等待框
     */
    open fun showDialogLoading(msg: String? = "加载中...") {
        // With no attached activity this does nothing. A host that is not a BaseActivity throws
        // ClassCastException.
        activity?.let { (it as BaseActivity).showDialogLoading(msg) }
    }

    /**
     * 隐藏等待框
     */
    open fun hideDialogLoading() {
        activity?.let { (it as BaseActivity).hideDialogLoading() }
    }

    /**
     * 初始化Disposable集合
     */
    open fun create() {
        compositeDisposable = CompositeDisposable()
    }

    /**
     * 加入Disposable集合
     */
    open fun addDisposable(disposable: Disposable?) {
        compositeDisposable?.add(disposable!!)
    }

    /**
     * 销毁
     */
    open fun dispose() {
        compositeDisposable?.dispose()
    }
}
