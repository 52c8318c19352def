/*
 * Wraps a push message's type and tag around its nested body.
 */
package com.valleto.voicemountain.bean

data class PushMessageBean(
    var msgType: String? = null,
    var msgTag: String? = null,
    var msgBody: PushMessageInnerBean? = null
)
