/*
 * Holds a work badge's fields and gives back each logo as a URI-decoded string.
 */
package com.valleto.voicemountain.bean

import android.net.Uri
import android.text.TextUtils

data class WorkBadgeBean(
    var id: Int? = null,
    var name: String? = null,
    var necessary: Int? = null,
    var lightLogo: String? = null,
    var darkLogo: String? = null
) {
    fun getLightLogoUrl(): String {
        // A null or empty logo gives an empty string instead of null; any other value has its
        // percent-escapes decoded.
        return if (TextUtils.isEmpty(lightLogo)) "" else Uri.decode(lightLogo)
    }

    fun getDarkLogoUrl(): String {
        return if (TextUtils.isEmpty(darkLogo)) "" else Uri.decode(darkLogo)
    }
}
