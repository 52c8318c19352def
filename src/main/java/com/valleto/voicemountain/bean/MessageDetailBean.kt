/*
 * Holds a message's full detail; only id defaults to null, so every other field must be passed
 * explicitly.
 */
package com.valleto.voicemountain.bean

data class MessageDetailBean(
    var id: Int? = null,
    var type: Int?,
    var headUrl: String?,
    var title: String?,
    var subTitle: String?,
    var content: String?,
    var activePhotoUrl: String?,
    var hotArea: String?
)
