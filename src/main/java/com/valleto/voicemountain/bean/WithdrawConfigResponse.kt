/*
 * Carries the withdrawal settings for a user: two WithdrawConfig limit sets, text amounts that the
 * getters parse to Floats (missing ones as zero), and flags that count as on only at one exact
 * code.
 */
package com.valleto.voicemountain.bean

data class WithdrawConfigResponse(
        var config:WithdrawConfig? = null, //默认限额
        var canWithdraw:String? = null, // 默认可提现总金额
        var withdrawTaxFree:Int? = null, // 连连支付是否对个人免税(1表示免税)
        var totalWithdraw:String? = null, // 本月已提现总金额
        var canWithdrawMonth:String? = null, // 可提款月份
        var yfengongStatus:Int? = null, //是否开启友付工打款配置 2-开启
        var yfengongWhitelist:Int? = null, //友付工是否支持该地区打款 1-支持
        var yfengongConfig:WithdrawConfig? = null, //友付工提现配置
        var yfengongCanWithdraw:String? = null //友付工可提现总金额

){
    /**
     * Only null falls back to zero here; text that is not a number makes toFloat throw
     * NumberFormatException.
     */
    val totalWithdrawValue:Float get(){
        return (totalWithdraw ?: "0").toFloat()
    }

    val canWithdrawAmount:Float get(){
        return (canWithdraw?:"0").toFloat()
    }

    val isLianLianCanFreeTax:Boolean get(){
        return withdrawTaxFree != null && withdrawTaxFree == 1
    }

    val isOpenYFG:Boolean get(){
        return yfengongStatus != null && yfengongStatus == 2
    }

    val isYFGWhiteList:Boolean get(){
        return yfengongWhitelist != null && yfengongWhitelist == 1
    }

    val yfgCanWithdrawAmount:Float get(){
        return (yfengongCanWithdraw ?: "0").toFloat()
    }

}
