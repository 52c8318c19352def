package com.valleto.voicemountain.bean.request

/**
 * Carries one nullable work id, null until a caller assigns it.
 */
class WorkDetailRequest {
    var workId: Int? = null
}
