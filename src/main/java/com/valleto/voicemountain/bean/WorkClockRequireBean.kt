/*
 * Holds an optional place and circular area, with coordinates and radius kept as nullable strings.
 */
package com.valleto.voicemountain.bean

data class WorkClockRequireBean(
    var province: String? = null,
    var city: String? = null,
    var address: String? = null,
    var longitude: String? = null,
    var latitude: String? = null,
    var radius: String? = null
)
