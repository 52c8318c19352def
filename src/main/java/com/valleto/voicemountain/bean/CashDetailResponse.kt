/*
 * Holds a single amount, kept as a nullable string rather than a number.
 */
package com.valleto.voicemountain.bean

data class CashDetailResponse(
    var amount: String? = null
)
