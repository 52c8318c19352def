/*
 * Pairs a withdrawal month string with its total and derives the month number.
 */
package com.valleto.voicemountain.bean

import com.blankj.utilcode.utils.TimeUtils
import java.util.Calendar

data class WithdrawBean(
        var withdrawMonth: String? = null,
        var totalWithdraw: String? = null
) {
    val month: Int
        get() {
            val calendar = Calendar.getInstance()
            calendar.setTime(TimeUtils.string2Date(withdrawMonth, "yyyyMM"))
            // Calendar months are zero-based, so "202403" gives 2 + 1 = 3.
            return calendar.get(Calendar.MONTH) + 1
        }
}
