/*
 * Carries one nullable pay channel code, null until a caller sets it.
 */
package com.valleto.voicemountain.bean.request

class ChannelCheckRequest {
    var payChannel: Int? = null
}
