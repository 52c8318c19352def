/*
 * Wraps the coupon reply, where the usable count decides whether coupons exist, not the list
 * itself.
 */
package com.valleto.voicemountain.bean

data class WithdrawCouponListResponse (
        var canUserNum:Int? = null, //当前可用总张数
        var cashCouponList:List<CouponBean>? = null //优惠券列表

){



    fun hasCoupon():Boolean{

        canUserNum?.let {
            if(it > 0){
                return true
            }
        }

        return false
    }

}
