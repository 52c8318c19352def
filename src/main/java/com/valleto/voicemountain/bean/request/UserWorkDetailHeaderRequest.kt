package com.valleto.voicemountain.bean.request

/**
 * Carries one nullable user work id, null until assigned.
 */
class UserWorkDetailHeaderRequest {
    var userWorkId: Int? = null
}
