/*
 * Wraps a nullable, mutable list of ADBean entries named adConf, which defaults to null.
 */
package com.valleto.voicemountain.bean

data class ADResponse(
        var adConf: MutableList<ADBean>? = null
)
