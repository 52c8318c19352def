/*
 * Holds the detail of one withdrawal, with every field nullable and defaulting to null. Its
 * display label is derived from clientStatusShow, while the failure check reads the separate
 * status field. The two can therefore disagree when the fields carry different codes.
 */
package com.valleto.voicemountain.bean

data class WithdrawRecordDetailResponse (
            var status: Int? = null,
            var withdrawTax: String? = null,
            var createTime: String? = null,
            var submitTime: String? = null,
            var bankName: String? = null,
            var tradeNo: String? = null,
            var accountNo: String? = null,
            var withdrawBankAmount: String? = null,
            var withdrawWorkNum: Int? = null,
            var withdrawSettleNum: Int? = null,
            var failNum: String? = null,
            var bankId: String? = null,
            var tradeCashCoupon: String? = null,
            var operateRemark: String? = null,
            val payChannel: Int? = null,
            var clientStatusShow: Int? = null,
            var clientReasonShow: String? = null,
        ){
            /**
             * Unlike WithdrawRecordBean, code 102 maps here to the waiting-for-payout label rather
             * than a separate review label. A null or unlisted code yields the closed-transaction
             * label.
             */
            val statusDesc: String get() {
                when (clientStatusShow) {
                    0 -> {
                        return "申请中"
                    }

                    100, 101, 102, 301 -> {
                        return "等待打款"
                    }

                    200 -> {
                        return "打款成功"
                    }
                    300, 302 -> {
                        return "打款失败"
                    }
                    else -> { return "交易关闭"
                    }
                }
            }
            /**
             * This reads status, not clientStatusShow, so it is true only for 300 or 302 in that
             * field. A null status gives false.
             */
            val isWithdrawFailure get() = status == 302 || status == 300

}
