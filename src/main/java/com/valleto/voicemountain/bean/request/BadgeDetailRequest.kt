/*
 * Carries a nullable badge id, left null until a caller assigns one.
 */
package com.valleto.voicemountain.bean.request

class BadgeDetailRequest {
    var badgeId: Int? = null
}
