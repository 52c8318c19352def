/*
 * Carries an optional list of WithdrawWorkBean entries that defaults to null.
 */
package com.valleto.voicemountain.bean

data class WithdrawRecordWorkListResponse(var list: List<WithdrawWorkBean>?=null)
