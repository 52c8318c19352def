/*
 * Carries a single nullable invite code, null by default.
 */
package com.valleto.voicemountain.bean

data class InviteCodeInfoResponse(
   var inviteCode:String?=null
) {
}
