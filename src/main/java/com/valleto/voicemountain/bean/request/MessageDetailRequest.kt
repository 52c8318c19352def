/*
 * Carries one nullable message id, null until a caller assigns it.
 */
package com.valleto.voicemountain.bean.request

class MessageDetailRequest {
    var messageId: Int? = null
}
