/*
 * Serializable coupon model; usability and the over-limit message are derived from fields on each
 * call.
 */
package com.valleto.voicemountain.bean

import java.io.Serializable

data class CouponBean(
    var id: Int? = null,//	优惠券id
    var status: Int? = null,//		状态
    var name: String? = null,//	优惠券名称
    var amount: String? = null,//	优惠券金额
    var minUsageLimit: String? = null,//	满减 元
    var useDateStart: String? = null,//	有效期起始
    var useDateEnd: String? = null,//	有效期截止
    //local
    var selected: Boolean = false,
    var canUser: Int? = null, //是否可用 1 可用
    var outRange: Int? = null //返回无法提现的原因 1 月满 2日满 3单满

) : Serializable {
    /**
     * Select mode checks only canUser == 1, otherwise only status == 100; null in either field
     * gives false.
     */
    fun isEffect(isSelectMode: Boolean): Boolean {
        return if (isSelectMode) {
            canUser == 1
        } else {
            status == 100
        }
    }

    /**
     * Any outRange besides 1, 2 or 3, null included, yields an empty string.
     */
    val outRangeDesc: String get() {
        return when (outRange) {
            1 -> {
                "已超出月累计提现额度"
            }
            2 -> {
                "已超出日累计提现额度"
            }
            3 -> {
                "已超出单笔提现额度"
            }
            else -> {
                ""
            }
        }
    }

}
