package com.valleto.voicemountain.event

/**
 * 提现银行卡变更
 */
class BankcardEvent
