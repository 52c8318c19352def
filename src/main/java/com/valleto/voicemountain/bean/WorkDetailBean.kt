/*
 * Holds one work item's nullable fields and turns its numeric codes into display text, a color and
 * a bottom-button state. The user's own record code `status` takes priority: when it is non-null,
 * most methods switch on it, and otherwise they switch on `workStatus`. `getWorkErrorType` works
 * out whether the item is ended, expired, full or not started from counts and the current time,
 * and `getTimeDesc`, `getCountDesc` and `getBtnStatus` build on that result. Subtype 1001
 * (`isOutSideCall`) takes its own branches throughout. Time strings are parsed with
 * `TimeUtils.string2Millis` and compared with the device clock, so the same object can give
 * different results as time passes.
 */
package com.valleto.voicemountain.bean

import android.graphics.Color
import android.text.TextUtils
import com.blankj.utilcode.utils.TimeUtils

data class WorkDetailBean(
    var id: Int? = null,
    var deliver: Int? = null,//是否需要提交工作成果 1=需要 2=不需要
    var currentWorkload: Int? = null,//全职工作剩余份数
    var workType: Int? = null,//工作类型
    var workSubtype: Int? = null,//工作子类型
    var workLogo: String? = null,//工作logo
    var workName: String? = null,//工作标题
    var startTime: String? = null,//工作有效开始时间
    var endTime: String? = null,//工作有效结束时间
    var showEndTime: String? = null,//格式化后的工作结束结束时间
    var finishTime: String? = null,//格式化后的工作结束结束时间
    var timeLimit: Int? = null,//是否时间限制（1=有限制,2=无限制）
    var delayDays: Int? = null,//可申请延期天数
    var workUnitPrice: String? = null,//单独份价格
    var totalWorkload: Int? = null,//全职总工作量
    var viewPrice: String? = null,//展示的酬劳金额
    var viewPriceType: String? = null,//金额类型：1计件薪酬2日结保底3月结
    var workTotalNum: Int? = null,//兼职招工总人数
    var workCurrentNum: Int? = null,//兼职招工剩余人数
    var description: String? = null,//任务描述详情
    var receiveRequireList: List<WorkRequireBean>? = null,//工作要求
    var clockRequireList: List<WorkClockRequireBean>? = null,//答题要求
    var status: Int? = null,//任务状态
    var workStatus: Int? = null,
    var companyName: String? = null,//公司名称
    var companyLogoUrl: String? = null,//公司Logo
    var userWorkId: Int? = null,//用户-工作表id
    var currentTaskCanDraw: Int? = null,//本期任务是否可领取
    var limitTaskDrawed: Int? = null,// 本期任务领取是否达到每期限制（0=未达到 1=达到）
    var canCancelWork: Boolean? = null,//领取的工作是否可放弃
    var workJoinMember: Int? = null,//工作参与人数
    var isWorking: Int? = null,//兼职详情是否开工
    var drawStatus: Int? = null, //领取状态 0未领取 1已领取可操作 2正在领取中 3领取失败 4不能领取
) {

    /**
     * 时间描述
     */
    fun getTimeDesc(): String {
        // Starts empty and is returned unchanged when no branch applies, for example for subtype
        // 1001 with a non-null status.
        var desc = ""
        // Subtype 1001 only ever describes ended or expired work here: error type 3 uses
        // finishTime and 5 uses showEndTime, and a blank time leaves the text empty.
        if (isOutSideCall()){
            if (status == null){
                // Error types 1, 2 and 4 and the no-error value -1 produce no text in this branch.
                when(getWorkErrorType()){
                    3->{
                        if (!TextUtils.isEmpty(finishTime)){
                            desc = "工作已于${finishTime}结束"
                        }
                    }
                    5->{
                        if (!TextUtils.isEmpty(showEndTime)){
                            desc = "工作已于${showEndTime}到期"
                        }
                    }
                }
            }
        }else{
            if (status == null){
                if (workStatus!=null && workStatus==101){
                    // A timeLimit of 2 gives the long-term text whatever the dates are.
                    desc = if (timeLimit!=null && timeLimit==2){
                        "长期有效"
                    }else{
                        // Both times are needed, so a blank start or end gives an empty string
                        // rather than a half-filled range.
                        if (TextUtils.isEmpty(startTime) || TextUtils.isEmpty(endTime)){
                            ""
                        }else{
                            "有效时间:$startTime~$endTime"
                        }
                    }
                }
            }else{
                // Only status 6 produces text, and any other non-null status leaves it empty.
                if (status == 6){
                    desc = "已领取"
                }
            }
        }
        return desc
    }

    /**
     * 人数描述
     */
    fun getCountDesc(): String {
        var desc = ""
        // Any non-null status gives an empty string.
        if (status == null) {
            if (isOutSideCall()){
                desc = when{
                    // Subtype 1001 with workStatus 101 or 102 shows the participant count, or a
                    // fallback slogan when workJoinMember is null.
                    workStatus != null && (workStatus==101 || workStatus==102)->{
                        if (workJoinMember == null){
                            "名额有限，还等什么"
                        }else{
                            "${workJoinMember.toString()}人已参与"
                        }
                    }
                    workStatus != null && workStatus==103 ->{
                        if (workTotalNum == null){
                            ""
                        }else{
                            "拟招募${workTotalNum}人"
                        }
                    }
                    else->""
                }
            }else{
                when {
                    workStatus!=null && workStatus==101 ->{
                        // The error type is computed once and reused: 2 shows the closed text, and
                        // other non-negative types (1, 3, 4, 5) leave the text empty.
                        val workErrorType = getWorkErrorType()
                        when(workErrorType){
                            2 ->{
                                desc = "已关闭领取"
                            }
                            else ->{
                                // The remaining-slot count follows deliver, the same way
                                // getWorkErrorType judges fullness: deliver 1 uses
                                // currentWorkload, anything else uses workCurrentNum. For example,
                                // deliver 2 with workCurrentNum 3 gives "剩余3个名额", and a count of 0
                                // or null gives an empty string.
                                if (workErrorType < 0){
                                    desc = when {
                                        (currentWorkload ?: 0) > 0 && (deliver != null && deliver==1)->{
                                            "剩余${currentWorkload}个名额"
                                        }
                                        (workCurrentNum ?: 0) > 0 && (deliver == null || deliver!=1) ->{
                                            "剩余${workCurrentNum}个名额"
                                        }
                                        else ->    ""
                                    }
                                }
                            }
                        }
                    }
                    else -> desc = ""
                }
            }
        }
        return desc
    }

    // A null workSubtype counts as false.
    private fun isOutSideCall(): Boolean {
        return workSubtype!=null && workSubtype == 1001
    }

    /**
     * 工作状态描述
     */
    fun getWorkStatusDesc(): String {
        var statusDesc = ""
        if (status == null){
            statusDesc =when {
                workStatus != null && workStatus==102->"已暂停"
                workStatus != null && workStatus==101 ->{
                    // workStatus 101 is split by start time: before startTime it shows the
                    // upcoming text, and from startTime on, or when startTime is blank, it shows
                    // the in-progress text.
                    if (TextUtils.isEmpty(startTime)){
                        "进行中"
                    }else{
                        // The non-null assertion holds because the isEmpty check above rules out
                        // null.
                        val startTimeLong = TimeUtils.string2Millis(startTime!!)
                        if (System.currentTimeMillis()>=startTimeLong){
                            "进行中"
                        }else{
                            "即将开始"
                        }
                    }
                }
                (workStatus != null && workStatus==103) || (workStatus != null && workStatus==520) ->"即将开始"
                workStatus != null && workStatus==0 ->"编辑中"
                workStatus != null && workStatus==100 ->"审核中"
                workStatus != null && workStatus==99 ->"编辑不通过"
                workStatus != null && workStatus==199 ->"已过期"
                workStatus != null && workStatus==200 ->"已完成"
                workStatus != null && workStatus==444 ->"已结束"
                else ->"已关闭"
            }
        }else{
            // User-record statuses; codes not listed, such as 7, fall through to the closed text.
            statusDesc = when {
                status == 1->"工作中"
                status == 2 ->"工作签退"
                status == 3 ->"已完成"
                // Comparing directly with 1001 treats a null subtype as ordinary work.
                status == 4 ->if (workSubtype==1001) "已退出" else "已取消"
                status == 5 -> if (workSubtype==1001) "被关闭" else "已关闭"
                status == 6 ->"待确认"
                status == 9 ->"已结束"
                status == 60 ->"待结算"
                status == 66 ->"已结算"
                else -> "已关闭"
            }
        }
        return statusDesc
    }

    /**
     * 工作状态描述颜色
     */
    fun getWorkStatusColor(): Int {
        // Only the listed codes get their own colors; statuses 2, 3 and 5 and all unlisted codes
        // share the grey #CECFD0, and parseColor on a six-digit hex gives an opaque color.
        return if (status== null) {
            when {
                (workStatus != null && workStatus==101) -> Color.parseColor("#FF9B07")
                (workStatus != null && workStatus==102)-> Color.parseColor("#FF9B07")
                (workStatus != null && workStatus==103) ||(workStatus != null && workStatus==520) ->Color.parseColor("#3091FF")
                (workStatus != null && workStatus==444) ->Color.parseColor("#999999")
                else -> Color.parseColor("#CECFD0")
            }
        }else{
            when (status) {
                1 -> Color.parseColor("#3091FF")
                4 -> Color.parseColor("#F2574C")
                6 -> Color.parseColor("#A95EC6")
                60 -> Color.parseColor("#FF9B07")
                66 -> Color.parseColor("#86C18A")
                9 -> Color.parseColor("#E4B659")
                else -> Color.parseColor("#CECFD0")
            }
        }
    }

    /**
     * 获取工作错误类型
     * 1=领取完，2=过期,3=已结束,4=未开始，5=到期了非兼职
     */
    fun getWorkErrorType(): Int {
        // Any non-null status returns -1, so these error types only apply to work the user has not
        // taken.
        if (status == null) {
            when {
                // The checks run in a fixed order and the first match wins: 444, then 199, then
                // full, then past the end time, then before the start.
                workStatus!=null && workStatus==444 ->return 3
                workStatus!=null && workStatus==199 ->return 5
                else -> {
                    // && binds tighter than ||, so this reads (deliver is 1 and currentWorkload is
                    // 0 or less) or (deliver is not 1 and workCurrentNum is 0 or less). A null
                    // count counts as 0, so deliver 1 with a null currentWorkload counts as full.
                    val isReceiveOver = deliver==1 && ((currentWorkload?:0)<=0) || (deliver==null || deliver!=1) && ((workCurrentNum?:0)<=0)
                    // Subtype 1001 never reports full and goes on to the time checks.
                    if (isReceiveOver && !isOutSideCall()){
                        return 1
                    }
                    if (!TextUtils.isEmpty(endTime)){
                        val endTimeL = TimeUtils.string2Millis(endTime!!)
                        // The end time is ignored when timeLimit is 2. For example, a past endTime
                        // with timeLimit 1 returns 2 for ordinary work and 5 for subtype 1001.
                        if (timeLimit==null || timeLimit!=2){
                            if (System.currentTimeMillis() > endTimeL){
                                return if (!isOutSideCall()) 2 else 5
                            }
                        }
                    }
                    // Not-started is checked last, so full or expired work reports those codes
                    // even when the start time is still ahead.
                    if (!TextUtils.isEmpty(startTime)){
                        val startTimeL = TimeUtils.string2Millis(startTime!!)
                        if (System.currentTimeMillis() < startTimeL){
                            return 4
                        }
                    }
                }
            }
        }
        // -1 means no error, and callers test for it with < 0.
        return -1
    }

    /**
     * 底部按钮状态
     * 0前往领取，1前往打卡，2前往工作，3取消领取，5过期或满额，-1不可点，-2领取受限,-3未发布
     */
    fun getBtnStatus(): Int?{
        // If status is null and an error exists, the error type itself is returned at the end, so
        // workStatus 444 yields 3.
        val workErrorType = getWorkErrorType()
        if (workErrorType < 0 || status != null){
            return  if (isOutSideCall()){
                // Subtype 1001: status 1 gives 1, open work (101) gives 0 when drawStatus is 1 and
                // -1 otherwise, and any other state gives null.
                return if (status != null && status==1){
                    1
                }else if (workStatus != null && workStatus==101){
                    if (drawStatus !=null && drawStatus == 1){
                        0
                    }else{
                        -1
                    }
                }else{
                    null
                }
            }else{
                // deliver 2: status 6 gives 2, open work depends on drawStatus in the same way as
                // above, isWorking 2 gives 0, and anything else gives null.
                if (deliver != null && deliver==2){
                    if (status != null && status==6){
                        2
                    }else if (workStatus != null && workStatus==101){
                        if (drawStatus !=null && drawStatus == 1){
                            0
                        }else{
                            -1
                        }
                    }else if (isWorking !=null && isWorking ==2){
                        0
                    }else{
                        null
                    }
                }else{
                    // Untaken work is checked in order: not drawable this period (-2), then
                    // drawStatus 0 (-1), 1 (0), 4 (-3). So currentTaskCanDraw 0 with drawStatus 1
                    // still yields -2.
                    if (status==null && (currentTaskCanDraw!=null && currentTaskCanDraw==0)){
                        return -2
                    }
                    if (status==null && drawStatus != null && drawStatus == 0){
                        return -1
                    }
                    if (status==null && drawStatus != null && drawStatus == 1){
                        return 0
                    }
                    if (status==null && drawStatus != null && drawStatus == 4){
                        return -3
                    }
                    // Taken statuses 1, 60 and 66: cancellable work gives 4 when drawStatus is 1
                    // or 3 and 3 otherwise, and a false or null canCancelWork gives 5. Other
                    // statuses give -4 when drawStatus is 1 or 3, and null otherwise.
                    if ((status != null && status==1) || (status != null && status==60) || (status != null && status==66)){
                        return if (canCancelWork==true){
                            if ((drawStatus != null && drawStatus==1) || (drawStatus != null && drawStatus==3)){
                                4
                            }else{
                                3
                            }
                        }else{
                            5
                        }
                    }else if ((drawStatus != null && drawStatus==1) || (drawStatus != null && drawStatus==3)){
                        -4
                    }else{
                        null
                    }
                }
            }
        } else  {
            // Reached only when status is null and the error type is 1 to 5.
            return workErrorType
        }
    }
}
