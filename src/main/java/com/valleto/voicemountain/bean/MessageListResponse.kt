/*
 * Wraps a nullable list of message summaries, null by default.
 */
package com.valleto.voicemountain.bean

data class MessageListResponse(var messageList: List<MessageBean>? = null)
