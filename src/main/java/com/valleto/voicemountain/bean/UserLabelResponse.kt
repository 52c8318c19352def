/*
 * Carries a user's personal label codes as integers, or null when absent.
 */
package com.valleto.voicemountain.bean

data class UserLabelResponse(
        //个人标签类型1情感聊天，2生活倾诉，3专注倾听，4人生导向，5心理解忧，6法律咨询，7商务合作
        var userLabelList: List<Int>? = null
)
