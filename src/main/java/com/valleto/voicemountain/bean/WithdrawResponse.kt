package com.valleto.voicemountain.bean

import java.io.Serializable

data class WithdrawResponse(
    var status: Int? = null,//提现状态1 2 50
    var failNum: String? = null,//提现失败次数
    var yfengongAuthStatus: Int? = null,//逸蜂工实名认证结果
    var yfengongSignMsg: String? = null,//逸蜂工认证失败原因
    var yfengongWithdrawMsg: String? = null,//逸蜂工提现失败原因
    var withdrawTax: String? = null,//实际转账 缴纳个人所得税 单位：元
    //待提现金额，用于记录提现，单位：元
    var tradeAmount: String? = null,
    var tradeCashCoupon: String? = null,//代金券
    var applicationTime: String? = null,//申请时间
    var bankCard: String? = null,//银行卡号
    var bankName: String? = null,//银行名称
    var tradeNo: String? = null//平台订单号
) : Serializable {

    /**
     * A missing status and statuses 50, 51 and 52 count as invalid; every other value, including 1
     * and 2, counts as valid.
     */
    val isInValid: Boolean get() {
        return status == null || status == 50 || status == 51 || status == 52
    }

    val failureDesc: String
        get() {
            // A null status gets the same generic message as any status other than 1 or 2.
            if (status == null)
                return "可能您的工作结算信息不合规\n如有疑问请联系声谷平台"
            when (status) {
                1 -> {
                    return "您的实名信息与银行卡预留信息不符,\n请更换为本人银行卡重试"
                }
                2 -> {
                    return "小谷开小差了，过会再试试吧~"
                }
                else -> {
                    return "可能您的工作结算信息不合规\n如有疑问请联系声谷平台"
                }
            }
        }
}
