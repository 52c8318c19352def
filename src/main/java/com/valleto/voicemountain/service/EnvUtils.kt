/*
 * Holds the backend base URL, which DataProvider reads only once, when it initializes.
 */
package com.valleto.voicemountain.service

object EnvUtils {

    // 生产环境
    var BASE_URL = "https://v2.app-backend.example/"
}
