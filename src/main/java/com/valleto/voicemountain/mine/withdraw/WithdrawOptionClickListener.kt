/*
 * Controls the withdraw action. When the activity's coupon channel is YFG and its config does not
 * report YFG as open (a null config counts as not open), it first shows an apply dialog with a
 * month and day amount and passes withdrawOption as the dialog's callback. Otherwise it calls
 * withdrawOption directly.
 */
package com.valleto.voicemountain.mine.withdraw

import android.view.View
import com.valleto.voicemountain.Constant

internal class WithdrawOptionClickListener(private val activity: WithdrawActivity): View.OnClickListener {
    override fun onClick(v: View?) {
        if (activity.couponChannelType == Constant.CHANNEL_YFG && activity.withdrawConfig?.isOpenYFG != true) {
            YFGServiceApplyDialog(
                activity,
                if (activity.payChannel == Constant.CHANNEL_YFG) {
                    activity.withdrawConfig?.config?.monthAmout
                } else {
                    activity.withdrawConfig?.yfengongConfig?.monthAmout
                },if (activity.payChannel == Constant.CHANNEL_YFG) {
                    activity.withdrawConfig?.config?.dayAmout
                } else {
                    activity.withdrawConfig?.yfengongConfig?.dayAmout
                }
            ) {
                activity.withdrawOption()
            }.show()
        } else {
            activity.withdrawOption()
        }
    }
}
