/*
 * Receives push events from the igexin SDK service. Only the client id and pass-through message
 * callbacks do anything; the others are empty. A message payload is decoded to a string and parsed
 * by Gson into PushMessageBean. showCustomNotification then posts a system notification with
 * msgBody.content as the title and msgBody.data as the text, and tapping it opens MainActivity. A
 * null payload stops processing after logging, and malformed JSON is caught and only printed.
 */
package com.valleto.voicemountain.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log

import com.blankj.utilcode.utils.LogUtils
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.igexin.sdk.GTIntentService
import com.igexin.sdk.message.GTCmdMessage
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage
import com.valleto.voicemountain.MainActivity
import com.valleto.voicemountain.R
import com.valleto.voicemountain.bean.PushMessageBean

class CustomPushService : GTIntentService() {

    companion object {
        const val TAG = "CustomPushService"
    }

    override fun onReceiveOnlineState(p0: Context?, p1: Boolean) {

    }

    override fun onReceiveCommandResult(p0: Context?, p1: GTCmdMessage?) {

    }

    override fun onNotificationMessageArrived(p0: Context?, p1: GTNotificationMessage?) {

    }

    override fun onNotificationMessageClicked(p0: Context?, p1: GTNotificationMessage?) {

    }

    override fun onReceiveServicePid(p0: Context?, p1: Int) {

    }

    /**
     * The client id is only logged; nothing here stores it or sends it anywhere.
     */
    override fun onReceiveClientId(p0: Context?, p1: String?) {
        Log.d(TAG, "onReceiveClientId=$p1")

    }

    override fun onReceiveMessageData(context: Context?, msg: GTTransmitMessage?) {

        val appid = msg?.appid
        val taskid = msg?.taskId
        val messageid = msg?.messageId
        val payload = msg?.payload
        val pkg = msg?.pkgName
        val cid = msg?.clientId

        LogUtils.d(TAG, "onReceiveMessageData -> appid = $appid\ntaskid = $taskid\nmessageid = $messageid\npkg = $pkg\ncid = $cid")

        if (payload == null) {
            LogUtils.e("GTIntentService", "receiver payload = null")
        } else {
            // Decodes the bytes with the platform default charset, which is UTF-8 on Android.
            val data: String = String(payload)
            LogUtils.d("GTIntentService", "receiver payload = $data")
        }

        if (payload == null) {
            return
        }

        val json = String(payload)
        // 透传消息的处理
        Log.i("GTIntentService", "onReceiveMessageData: $json")

        try {
            val gson = Gson()
            val messageBean = gson.fromJson<PushMessageBean>(json, PushMessageBean::class.java)
            showCustomNotification(context, messageBean)
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
        }
    }


    /**
     * 自定义通知栏样式
     */
    private fun showCustomNotification(context: Context?, messageBean: PushMessageBean) {
        // The safe cast yields null when context is null. Every later call on notificationManager
        // is then skipped, so nothing is posted.
        val notificationManager = context?.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        // Seconds since the epoch, cast to Int, serve as both the request code and the
        // notification id. For example, 1700000000123 ms gives 1700000000. Two messages in the
        // same second share an id, so the later one replaces the earlier.
        val id = (System.currentTimeMillis() / 1000).toInt()
        // FLAG_ONE_SHOT lets the intent fire once, and the per-second request code keeps
        // notifications from different seconds from sharing one PendingIntent.
        val mapPendingIntent = PendingIntent.getActivity(context, id, Intent(context, MainActivity::class.java), PendingIntent.FLAG_ONE_SHOT)
        val notification: Notification?
        notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O on, a notification must name a channel. Creating an existing channel
            // id again does not add a duplicate.
            val mChannel = NotificationChannel("channel_id", "channel_name", NotificationManager.IMPORTANCE_HIGH)
            notificationManager?.createNotificationChannel(mChannel)
            val builder = Notification.Builder(context!!, "channel_id")
            builder.setSmallIcon(R.drawable.push_small)
                    .setWhen(System.currentTimeMillis())
                    .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.push))
                    .setContentTitle(messageBean.msgBody?.content)
                    .setContentText(messageBean.msgBody?.data)
                    .setAutoCancel(true)
                    .setContentIntent(mapPendingIntent)
            builder.build()
        } else {
            // Before O, the builder takes no channel id.
            val builder = Notification.Builder(context)
            builder.setSmallIcon(R.drawable.push_small)
                    .setWhen(System.currentTimeMillis())
                    .setLargeIcon(BitmapFactory.decodeResource(context?.resources, R.drawable.push))
                    .setContentTitle(messageBean.msgBody?.content)
                    .setContentText(messageBean.msgBody?.data)
                    .setAutoCancel(true)
                    .setContentIntent(mapPendingIntent)
            builder.build()
        }
        notificationManager?.notify(id, notification)
    }

}
