/*
 * Holds a pay channel code and treats a null or -1 code as invalid.
 */
package com.valleto.voicemountain.bean

data class ChannelCheckResponse(
        var payChannel: Int? = null
) {

    /**
     * 是否无效
     *
     * @return Boolean
     */
    fun isInvalid(): Boolean {
        return payChannel == null || payChannel == -1
    }
}
