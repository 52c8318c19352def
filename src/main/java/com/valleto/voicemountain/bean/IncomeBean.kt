/*
 * Income record whose getDesc maps tradeType codes to Chinese display labels.
 */
package com.valleto.voicemountain.bean

import android.text.TextUtils

data class IncomeBean(
    var tradeAmount: String? = null,//交易金额
    var createTime: String? = null,  //时间
    var tradeType: Int? = null, //交易类型
    var taxSupplement: String? = null,
    var withdrawSettleNum: String? = null,
    var workName: String? = null
) {

    fun getDesc(): String {
        // Codes 1002 and 3002 share one label; unknown or null types give an empty string.
        return when (tradeType) {
            1001 -> {
                "自主充值"
            }
            1002, 3002 -> {
                "工作结算"
            }
            1003 -> {
                var desc = "退款"
                // The tax supplement is appended only when taxSupplement is non-null and
                // non-empty, per TextUtils.isEmpty.
                if (!TextUtils.isEmpty(taxSupplement)) {
                    desc = "退款 补扣税款${taxSupplement}元"
                }
                desc
            }
            2101 -> {
                "提现"
            }
            else -> {
                ""
            }
        }
    }

}
