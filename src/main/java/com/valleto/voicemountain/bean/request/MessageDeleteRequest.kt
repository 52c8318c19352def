/*
 * Carries one nullable user message id, null until assigned.
 */
package com.valleto.voicemountain.bean.request

class MessageDeleteRequest {
    var userMessageId: Int? = null
}
