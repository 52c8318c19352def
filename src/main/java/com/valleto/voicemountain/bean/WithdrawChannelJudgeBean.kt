/*
 * Reads a withdrawal channel check to decide whether the channel is valid and whether to show the
 * partner popup.
 */
package com.valleto.voicemountain.bean

data class WithdrawChannelJudgeBean(
        //3银联无效，除了3都有效
        var channelType: Int? = null,


        //好伙伴弹出1弹出，其他无效
        var haohuoPopup: Int? = null,

        //1申请中，2申请失败，3开通
        var haohuoStatus: Int? = null,
        var haohuoMsg: String? = null
){
    fun isChannelInvalid(): Boolean {
        //银联无效
        if (channelType == null || channelType == 3) {
            // A missing channel type counts as invalid, the same as code 3.
            return true
        }
        return false
    }
    fun isHaoHuoPopUp(): Boolean {
        //1弹出
        if (haohuoPopup != null && haohuoPopup == 1) {
            // Null or any code other than 1 gives false.
            return true
        }
        return false
    }
}
