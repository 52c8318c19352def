/*
 * Carries a nullable verification result with an optional accompanying message.
 */
package com.valleto.voicemountain.bean

data class YFGCertificateResponse(
    var verified: Boolean? = null,
    var message: String? = null
)
