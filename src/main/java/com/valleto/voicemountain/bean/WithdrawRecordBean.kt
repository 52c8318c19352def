/*
 * Holds one withdrawal record whose fields are all nullable and default to null, and derives from
 * clientStatusShow both a Chinese status label and a text color. The two computed properties
 * switch on the same codes, so a label and its color stay paired. Any code not listed, including
 * null, falls to the closed-transaction label and grey.
 */
package com.valleto.voicemountain.bean

import android.graphics.Color

data class WithdrawRecordBean(
            var tradeNo: String? = null,
            var tradeAmount: String? = null,
            var clientStatusShow: Int? = null,
            var withdrawTax: String? = null,
            var withdrawSettleNum: Int? = null,
            var createTime: String? = null,
        ) {

            /**
             * This is recomputed on every read. For example, 301 gives the same waiting-for-payout
             * label as 100 and 101.
             */
            val statusDesc: String get() {
                when (clientStatusShow) {
                    0 -> {
                        return "申请中"
                    }

                    100, 101, 301 -> {
                        return "等待打款"
                    }

                    102 -> {
                        return "等待复核"
                    }

                    200 -> {
                        return "打款成功"
                    }
                    300, 302 -> {
                        return "打款失败"
                    }
                    else -> return "交易关闭"
                }
            }
            val statusTxtColor: Int get() {
                return when (clientStatusShow) {
                    0 -> Color.parseColor("#3091FF")//申请中
                    // Code 102 has its own review label in statusDesc but shares this orange with
                    // the waiting codes.
                    100, 101, 301, 102 -> Color.parseColor("#FF9B07")//等待打款、等待复核
                    200 -> Color.parseColor("#86C18A")//打款成功
                    300, 302 -> Color.parseColor("#FF3838")//打款失败
                    else -> Color.parseColor("#999999")//交易关闭
                }
            }
}
