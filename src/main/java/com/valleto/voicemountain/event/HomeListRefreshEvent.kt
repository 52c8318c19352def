package com.valleto.voicemountain.event

/**
 * 首页列表刷新
 */
class HomeListRefreshEvent
