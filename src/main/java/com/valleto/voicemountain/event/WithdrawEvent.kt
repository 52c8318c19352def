package com.valleto.voicemountain.event

/**
 * 提现结果
 */
class WithdrawEvent(var type: Int = 0)
