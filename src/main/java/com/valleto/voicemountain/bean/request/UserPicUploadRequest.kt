package com.valleto.voicemountain.bean.request

import java.io.File

/**
 * Pairs an optional image File with an image id that defaults to one.
 */
class UserPicUploadRequest {
    var idCardImage: File? = null
    var imgId: Int = 1
}
