/*
 * Holds a user's profile, audit, partner and study figures as nullable fields. It is Serializable
 * so it can be passed as a whole, and one method turns the partner status code into a display
 * label.
 */
package com.valleto.voicemountain.bean

import java.io.Serializable

data class UserInfoBean(
        var photoUrl: String? = null,
        var nickname: String? = null,
        var realName: String? = null,
        var phone: String? = null,

        //已提现
        var amount: String? = null,
        //个人信息审核状态
        var auditStatus: Int? = null,
        //审核性别
        var auditSex: Int? = null,
        //好伙伴状态1申请中，2申请失败，3已开通
        var haohuoStatus: Int? = null,


        var todayDuration: Int? = null,
        var historyDuration: Int? = null,
        var learnCount: Int? = null,
        var passRate: Int? = null
) : Serializable {
    //好货伙伴状态
    fun getSingleServiceStatusDesc(): String {
        // This default label is returned for null or for any code other than 1, 2 or 3, such as 0
        // or 4.
        var desc = "未开通"

        when (haohuoStatus) {

            1 -> {
                desc = "申请中"
            }
            2 -> {
                desc = "申请失败"
            }
            3 -> {
                desc = "已开通"
            }
        }

        return desc
    }

}
