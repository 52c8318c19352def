/*
 * Carries the URL of an uploaded ID card image, null by default.
 */
package com.valleto.voicemountain.bean

data class UserPicUploadBean(
    var idCardImageUrl: String? = null
)
