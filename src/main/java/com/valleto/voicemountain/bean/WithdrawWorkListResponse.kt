/*
 * Wraps a non-null list of WithdrawWorkBean entries that must always be supplied.
 */
package com.valleto.voicemountain.bean

data class WithdrawWorkListResponse(var list: List<WithdrawWorkBean>)
