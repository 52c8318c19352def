/*
 * Wraps a single nullable count, null when none is supplied.
 */
package com.valleto.voicemountain.bean

data class MessageCountBean(var count: Int? = null)
