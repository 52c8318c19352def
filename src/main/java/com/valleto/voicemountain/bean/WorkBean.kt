/*
 * Holds one work item as nullable properties and turns its codes into display values: a subtype
 * label, a colored tag background chosen by workType, a status text and a validity check. The
 * status text prefers the per-user status when it is set and otherwise reads workStatus, where
 * code 101 also compares startTime with the current clock.
 */
package com.valleto.voicemountain.bean

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import com.blankj.utilcode.utils.TimeUtils
import com.valleto.voicemountain.ext.dp2px
import com.valleto.voicemountain.utils.DrawableUtils

data class WorkBean(
    var id: Int? = null,
    var workType: Int? = null,
    var workName: String? = null,
    var workLogo: String? = null,
    var workUnitPrice: String? = null,
    var viewPrice: String? = null,
    var startTime: String? = null,
    var viewPriceType: String? = null,
    var currentWorkload: Int? = null,
    var workSubtype: Int? = null,
    var status: Int? = null,
    var workStatus: Int? = null,
    var labelList: List<String>? = null,
    var workTotalNum: Int? = null,
    var workCurrentNum: Int? = null,
    var operateTime: String? = null,
    var badgeList: List<WorkBadgeBean>? = null,
) {
    /**
     * Each known subtype code maps to a fixed label, and a null or unlisted code gives an empty
     * string, so callers always get text.
     */
    fun getWorkTag() = when (workSubtype) {
        1001 -> "自主外呼"
        1002 -> "峰值业务"
        1003 -> "客服外包"
        2001 -> "文本采集"
        2002 -> "图片采集"
        2003 -> "语言采集"
        3001 -> "图片标注"
        3002 -> "语音处理"
        4001 -> "综合"
        else -> ""
    }

    /**
     * The four branches differ only in fill color and share the same dp-converted 4.5 and 16
     * values. A null or unlisted workType returns null, so callers must handle a missing
     * background.
     */
    fun getWorkTagDrawable(context: Context): GradientDrawable? = when (workType) {
        1 -> DrawableUtils.getThemeRadiusRectDrawable(
            context.dp2px(4.5f),
            0,
            0,
            context.dp2px(16f),
            null,
            Color.parseColor("#FF774E"), 0
        )

        2 -> DrawableUtils.getThemeRadiusRectDrawable(
            context.dp2px(4.5f),
            0,
            0,
            context.dp2px(16f),
            null,
            Color.parseColor("#FF9B07"), 0
        )

        3 -> DrawableUtils.getThemeRadiusRectDrawable(
            context.dp2px(4.5f),
            0,
            0,
            context.dp2px(16f),
            null,
            Color.parseColor("#FFCF33"), 0
        )

        4 -> DrawableUtils.getThemeRadiusRectDrawable(
            context.dp2px(4.5f),
            0,
            0,
            context.dp2px(16f),
            null,
            Color.parseColor("#6FCCEE"), 0
        )

        else -> null
    }

    /**
     * Any code not listed in either branch falls back to the same closed label.
     */
    fun getWorkStatusDesc(): String = if (status == null) {
        when (workStatus) {
            0 -> "编辑中"
            99 -> "编辑不通过"
            100 -> "审核中"
            101 -> {
                if (TextUtils.isEmpty(startTime)) {
                    "进行中"
                } else {
                    // If startTime parses to a moment one hour ahead, isOver is false and the
                    // result is the upcoming label that codes 103 and 520 also use.
                    val startTimes = TimeUtils.string2Millis(startTime)
                    val isOver = System.currentTimeMillis() >= startTimes

                    if (isOver) {
                        "进行中"
                    } else {
                        "即将开始"
                    }
                }
            }

            102 -> "已暂停"
            103, 520 -> "即将开始"
            199 -> "已过期"
            200 -> "已完成"
            444 -> "已结束"
            else -> "已关闭"
        }
    } else {
        when (status) {
            1 -> "工作中"
            2 -> "工作签退"
            3 -> "已完成"
            // Subtype 1001 gets its own wording for codes 4 and 5.
            4 -> if (workSubtype == 1001) "已退出" else "已取消"
            5 -> if (workSubtype == 1001) "被关闭" else "已关闭"
            6 -> "待确认"
            60 -> "待结算"
            66 -> "已结算"
            9 -> "工作已结束"
            else -> "已关闭"
        }
    }

    /**
     * Returns true only for workStatus 101, whatever status or startTime hold.
     */
    fun isWorkValid(): Boolean {
        return workStatus != null && workStatus == 101
    }
}
