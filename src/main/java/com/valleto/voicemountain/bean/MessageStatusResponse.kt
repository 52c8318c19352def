/*
 * Wraps a single nullable integer status, null by default.
 */
package com.valleto.voicemountain.bean

data class MessageStatusResponse(var status: Int? = null)
