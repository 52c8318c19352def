/*
 * Holds one nickname string, empty until the caller sets it.
 */
package com.valleto.voicemountain.bean.request

class NicknameUpdateRequest {
    var nickname: String = ""
}
