/*
 * Holds a mutable coupon list that defaults to null, not empty.
 */
package com.valleto.voicemountain.bean

data class CouponListResponse(
    var detailList: MutableList<CouponBean>? = null
) {
}
