/*
 * Wraps the igexin PushManager singleton. init starts the SDK and registers CustomPushService to
 * receive messages, and the alias methods pass straight through and return the SDK's boolean
 * result.
 */
package com.valleto.voicemountain.push

import android.content.Context

import com.igexin.sdk.PushManager

/**
 * 推送管理
 */
object PushUtils {
	/**
	 * 初始化
	 */
	fun init(context: Context?) {
		//初始化个推
		PushManager.getInstance().initialize(context)
		// 接收透传消息的服务
		PushManager.getInstance().registerPushIntentService(context, CustomPushService::class.java)
	}

	/**
	 * 绑定别名
	 */
	fun bindAlias(context: Context?, alias: String): Boolean {
		return PushManager.getInstance().bindAlias(context, alias)
	}

	/**
	 * 解绑定别名
	 */
	fun unBindAlias(context: Context?, alias: String): Boolean {
		return PushManager.getInstance().unBindAlias(context, alias,true)
	}
}
