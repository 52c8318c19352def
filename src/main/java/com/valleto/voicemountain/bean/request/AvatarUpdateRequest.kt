/*
 * Carries a single photo URL string, empty until the caller sets it.
 */
package com.valleto.voicemountain.bean.request

class AvatarUpdateRequest {
    var photoUrl: String = ""
}
