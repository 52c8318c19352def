package com.valleto.voicemountain.event

/**
 * 用户认证状态更新
 */
class UserCertificateEvent
