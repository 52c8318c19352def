/*
 * Keeps the current user's info in memory in a process-wide object; saveUserData replaces it, and
 * it is lost when the process ends.
 */
package com.valleto.voicemountain.utils

import com.valleto.voicemountain.bean.UserInfoBean

object UserDataBase {

    var userInfo: UserInfoBean? = null

    fun saveUserData(infoBean: UserInfoBean) {
        userInfo = infoBean
    }

    val userId: Int
        get() = -1
}
