/*
 * Builds RxJava transformers that prepare API observables for the UI. The request is subscribed on
 * the IO scheduler and observed on the main thread. Transport errors are then rewritten as
 * ApiException. Finally the BaseResponse code is checked, so that only successful results reach
 * subscribers, unwrapped or whole. apply and applyWithResponse chain these steps in that fixed
 * order, and applyNet stops after the first two.
 */
package com.valleto.voicemountain.service.process

import android.content.Intent
import android.text.TextUtils

import com.izhuibei.android.service.process.BizException
import com.valleto.voicemountain.App
import com.valleto.voicemountain.base.MToast
import com.valleto.voicemountain.bean.PageResponse
import com.valleto.voicemountain.event.LogoutEvent
import com.valleto.voicemountain.login.LoginActivity
import com.valleto.voicemountain.push.PushUtils
import com.valleto.voicemountain.service.BaseResponse
import com.valleto.voicemountain.service.SpProvider

import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus

object RxStreamUtils {
    fun <T> applySchedulers(): ObservableTransformer<T, T> {
        return ObservableTransformer { upstream ->
            upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        }
    }

    /**
     * Same threading as applySchedulers, typed for paged responses so callers need no explicit
     * type arguments.
     */
    fun <T> applyPageRequestSchedulers(): ObservableTransformer<BaseResponse<PageResponse<T>>, BaseResponse<PageResponse<T>>> {
        return ObservableTransformer { upstream ->
            upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        }
    }

    fun <T> applyApiError(): ObservableTransformer<T, T> {
        return ObservableTransformer { upstream ->
            upstream.onErrorResumeNext(Function {
                // The trace is printed before the error is mapped, so the original throwable stays
                // visible in logs even though subscribers only see the ApiException.
                it.printStackTrace()
                Observable.error(ApiException.handleException(it))
            })
        }
    }

    /**
     * 最后对请求结果的淡定处理
     */
    @PublishedApi
    internal inline fun <reified T : Any> applyBizError(showSuccessMsg: Boolean = false): ObservableTransformer<BaseResponse<T>, NotNullData<T>> {
        // Because observeOn(main) is composed earlier, this flatMap runs on the main thread, which
        // the toast and startActivity calls below rely on.
        return ObservableTransformer { upstream ->
            upstream.flatMap(Function flatMap@{ br ->
                when (br.code) {
                    // Code 0 counts as success here. Any other code becomes a BizException error
                    // instead of an item.
                    0 -> {
                        if (showSuccessMsg && !TextUtils.isEmpty(br.msg)) {
                            MToast.showShort(br.msg)
                        }
                        return@flatMap Observable.just(NotNullData(br.data))
                    }
                    // 登录失效：清除登录信息并回到登录页
                    2010 -> {

                        // The phone is read before it is cleared below, because the push alias
                        // must be unbound with the old value.
                        val phone = SpProvider.spUtils.getString("phone")
                        if (!TextUtils.isEmpty(phone)) {
                            PushUtils.unBindAlias(App.context, phone)
                        }
                        SpProvider.spUtils.putString("token", "")
                        SpProvider.spUtils.putString("phone", "")
                        val intent = Intent(App.context, LoginActivity::class.java)
                        // NEW_TASK together with CLEAR_TASK starts login in a fresh task and
                        // removes the screens already open, so back cannot return to them.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

                        App.context.startActivity(intent)

                        EventBus.getDefault().post(LogoutEvent())
                        // The message is left empty so that this forced logout does not add its
                        // own error text.
                        return@flatMap Observable.error(BizException(br.code, ""))
                    }

                    else -> {
                        return@flatMap Observable.error(BizException(br.code, br.msg))
                    }
                }
            })


        }
    }

    @PublishedApi
    internal inline fun <reified T : Any> applyBizErrorWithResponse(): ObservableTransformer<BaseResponse<T>, BaseResponse<T>> {
        return ObservableTransformer { upstream ->
            upstream.flatMap(Function flatMap@{ br ->
                if (br.code != 200) {
                    return@flatMap Observable.error(BizException(br.code, br.msg))
                }
                return@flatMap Observable.just(br)
            })
        }
    }

    /**
     * Applies threading and error mapping only, leaving the business code check to the caller.
     */
    fun <T : Any> applyNet(): ObservableTransformer<BaseResponse<T>, BaseResponse<T>> {
        return ObservableTransformer { upstream -> upstream.compose(applySchedulers()).compose(applyApiError()) }
    }

    inline fun <reified T : Any> apply(showSuccessMsg: Boolean = false): ObservableTransformer<BaseResponse<T>, NotNullData<T>> {
        return ObservableTransformer { upstream ->
            upstream.compose(applySchedulers())
                    .compose(applyApiError())
                    .compose(applyBizError(showSuccessMsg))
        }
    }


    /**
     * Same chain as apply, but the subscriber receives the full BaseResponse once its code is 200.
     */
    inline fun <reified T : Any> applyWithResponse(): ObservableTransformer<BaseResponse<T>, BaseResponse<T>> {
        return ObservableTransformer { upstream ->
            upstream.compose(applySchedulers())
                    .compose(applyApiError())
                    .compose(applyBizErrorWithResponse())
        }
    }

}
