/*
 * Body of a push message: module, page, showrtype, content and data strings.
 */
package com.valleto.voicemountain.bean

data class PushMessageInnerBean(
    var module: String? = null,
    var page: String? = null,
    var showrtype: String? = null,
    var content: String? = null,
    var data: String? = null
)
