package com.valleto.voicemountain.event

/**
 * 登录成功
 */
class LoginEvent
