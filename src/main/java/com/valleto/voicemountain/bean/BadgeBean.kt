/*
 * Holds a nullable name, logo, id and level, and implements Serializable so instances can go
 * through Java serialization.
 */
package com.valleto.voicemountain.bean

import java.io.Serializable

data class BadgeBean(
        var name: String? = null,
        var logo: String? = null,
        var id: Int? = null,
        var level: Int? = null
) : Serializable
