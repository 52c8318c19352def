/*
 * Describes one payout tied to a work, exposing its amount as a number and its creation time as
 * the start of that calendar day.
 */
package com.valleto.voicemountain.bean

import com.blankj.utilcode.utils.TimeUtils
import java.util.Calendar

data class WithdrawWorkBean(var id : Int? = null,
                            var workId : Int? =null,//工作ID
                            var amount : String? =null,//发款金额 单位 元
                            var workName : String? =null,
                            var createTime : String? = null){


    val amountValue : Float
    get(){
        // A null amount gives 0f; otherwise the string is parsed, so "12.5" gives 12.5f.
        return if(amount==null)
            0f
        else
            amount!!.toFloat()
    }


    val createTimeDate : Long get(){

        // A null or empty createTime returns 0 without any parsing.
        if(createTime.isNullOrEmpty())
            return 0L
        val celender = Calendar.getInstance()
        celender.time = TimeUtils.string2Date(createTime)
        // Zeroes hour, minute and second so that all times on one day yield the same value.
        celender.set(celender.get(Calendar.YEAR), celender.get(Calendar.MONTH),
                celender.get(Calendar.DAY_OF_MONTH), 0, 0, 0)
        return  celender.time.time
    }

}
