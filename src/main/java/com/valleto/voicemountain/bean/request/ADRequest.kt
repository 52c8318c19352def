/*
 * Holds one mutable ad number field, which defaults to one.
 */
package com.valleto.voicemountain.bean.request

class ADRequest {
    var adNumber: Int = 1
}
