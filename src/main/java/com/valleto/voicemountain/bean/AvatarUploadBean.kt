/*
 * Carries a single nullable headPhotoUrl string, which is null when no value is given.
 */
package com.valleto.voicemountain.bean

data class AvatarUploadBean(
        var headPhotoUrl: String? = null
)
