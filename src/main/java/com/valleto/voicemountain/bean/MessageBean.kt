/*
 * Holds one message summary; isUnRead() is true only for status 1, and false for null or any other
 * value.
 */
package com.valleto.voicemountain.bean

data class MessageBean(
    var id: Int? = null,
    var messageInstationId: Int? = null,
    var status: Int? = null,
    var headUrl: String? = null,
    var title: String? = null,
    var subTitle: String? = null,
    var sendTime: String? = null
) {
    fun isUnRead() = status == 1
}
