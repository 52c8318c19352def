/*
 * Carries a single nullable token string, null by default.
 */
package com.valleto.voicemountain.bean

data class TokenBean(
    var token: String? = null
)
