package com.valleto.voicemountain.event

/**
 * 登出
 */
class LogoutEvent
