/*
 * Turns two server switches into booleans, each true only when its field is 2, with null counting
 * as false.
 */
package com.valleto.voicemountain.bean

data class WithdrawJudgeBean(
        var allClose:Int? = null, //2-打开提现
        var haohuoPopup:Int? = null //2-直接提现

){
    fun isCanWithdraw():Boolean{
        return allClose != null && allClose == 2
    }

    fun isDirectWithdraw():Boolean{
        return haohuoPopup != null && haohuoPopup == 2
    }
}
