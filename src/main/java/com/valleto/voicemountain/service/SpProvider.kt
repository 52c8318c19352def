/*
 * Opens one preferences file lazily, on first use, and shares it.
 */
package com.valleto.voicemountain.service

import com.blankj.utilcode.utils.SPUtils

object SpProvider {

    private const val SP_FILE_NAME = "voice_mountain"

    val spUtils: SPUtils by lazy { SPUtils(SP_FILE_NAME) }

}
