/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the digest as 32 lowercase hex characters. It
 * returns an empty string for empty input or when MD5 is unavailable.
 */
package com.valleto.voicemountain.utils

import android.text.TextUtils
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import okhttp3.internal.and
import okio.internal.commonAsUtf8ToByteArray

object DigestUtils {

    fun md5Encode(source: String): String {
        if (TextUtils.isEmpty(source)) return ""
        try {
            val digest = MessageDigest.getInstance("MD5")
            val bytes = digest.digest(source.commonAsUtf8ToByteArray())
            val sb = StringBuilder()
            for (i in bytes.indices) {
                // Masking with 0xFF turns the signed byte into a value from 0 to 255, so -1
                // becomes ff rather than a sign-extended value; single digits are padded, so 10
                // gives 0a.
                var c = Integer.toHexString(bytes[i] and 0xFF)
                if (c.length == 1) {
                    c = "0$c"
                }
                sb.append(c)
            }
            return sb.toString()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        return ""
    }
}
