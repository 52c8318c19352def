/*
 * Holds one set of withdrawal limits and turns its nullable text amounts into Floats, with a
 * missing amount read as zero.
 */
package com.valleto.voicemountain.bean

data class WithdrawConfig(
        var channelStatus:Int? = null, //是否有单限额 1-有
        var singleAmout:String? = null,//单次提现限额
        var dayAmout:String? = null, //日提现限额
        var monthAmout:String? = null//月提现限额
){
    /**
     * True only when channelStatus is exactly 1, so both null and any other code give false.
     */
    fun isConfigValid():Boolean{
        channelStatus?.let { sta ->
            return sta == 1
        }
        return false
    }

    val singleCanWithdrawAmount:Float get(){
        return (singleAmout?:"0").toFloat()
    }

    val monthCanWithdrawAmount:Float get(){

        return (monthAmout?:"0").toFloat()
    }

    val dayCanWithdrawAmount:Float get(){

        return (dayAmout?:"0").toFloat()
    }
}
