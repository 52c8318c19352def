/*
 * Holds one badge entry from BadgeDetailResponse, with nullable fields so that missing values stay
 * null, and works out display state from them. The flag getters read Int codes as booleans, desc
 * turns subtype into requirement text, and isNeedProgress marks the subtypes that are counted.
 */
package com.valleto.voicemountain.bean

data class BadgeDetailBean(
    var status: Int? = null,
    var logo: String? = null,
    var name: String? = null,
    var level: Int? = null,
    var isCurrentLevel: Int? = null,
    var getTime: String? = null,
    var completeInfo: String? = null,
    var type: Int? = null,
    var subtype: Int? = null,
    var conditionValue: String? = null
) {
    /**
     * True only when isCurrentLevel is exactly 1; null or any other value gives false.
     */
    fun isCurrent(): Boolean {
        return isCurrentLevel != null && isCurrentLevel == 1
    }

    /**
     * Follows the same rule for status: only 1 counts as got.
     */
    val isGot: Boolean get() {
        return status != null && status == 1
    }

    /**
     * Both codes must be present and above zero, so type 2 with subtype 0 gives false.
     */
    val isShowGotBtn: Boolean get() {
        return type != null && type!! > 0 && subtype != null && subtype!! > 0
    }

    /**
     * Picks a text template by subtype. For example, 100701 with conditionValue "3" puts "3" into
     * its text, and a null value is written as "null". Unknown subtypes give "".
     */
    val desc: String get() {
        return when (subtype) {
            100101 -> "完成实名认证"
            100201 -> "认证成为个体工商户"
            100301 -> "成功绑定一张银行卡"
            100401 -> "完成谷民标签编辑"
            100501 -> "完成头像上传"
            100601 -> "完成昵称修改"
            100701 -> "完成${conditionValue}个工作"
            100702 -> "完成$completeInfo"
            100703 -> "累计获得${conditionValue}薪酬"
            100801 -> "累计通过${conditionValue}个认证"
            100802 -> "通过$completeInfo"
            100902 -> "学完$completeInfo"
            100903 -> "云学院学习${conditionValue}分钟"
            101001 -> "成功提问${conditionValue}次"
            101101 -> "累计获得${conditionValue}谷豆"
            101102 -> "谷豆商城消费额达到${conditionValue}元"
            101103 -> "谷豆商城成功消费${conditionValue}单"
            101201 -> "分享小程序${conditionValue}次"
            101202 -> "分享课堂${conditionValue}次"
            101203 -> "分享问答${conditionValue}次"
            101204 -> "分享认证${conditionValue}次"
            101205 -> "分享工作${conditionValue}次"
            else -> ""
        }
    }

    /**
     * The subtypes that insert completeInfo are not listed here.
     */
    val isNeedProgress: Boolean get() {
        return subtype in setOf(
            100701,
            100703,
            100801,
            100901,
            100903,
            101001,
            101101,
            101102,
            101103,
            101201,
            101202,
            101203,
            101204,
            101205
        )
    }
}
