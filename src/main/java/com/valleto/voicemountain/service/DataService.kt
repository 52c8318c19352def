/*
 * Declares the backend endpoints as a Retrofit interface whose implementation DataProvider
 * creates. Every method POSTs to a path resolved against the current base URL. Each returns an
 * Observable that sends the request only when subscribed and emits the server's BaseResponse
 * wrapper around typed data. Gson turns @Body parameters into JSON, except the two RequestBody
 * parameters, which Retrofit sends as given.
 */
package com.valleto.voicemountain.service

import com.valleto.voicemountain.bean.ADResponse
import com.valleto.voicemountain.bean.AvatarUploadBean
import com.valleto.voicemountain.bean.BadgeDetailResponse
import com.valleto.voicemountain.bean.BadgeWallResponse
import com.valleto.voicemountain.bean.BankCard2ListResponse
import com.valleto.voicemountain.bean.BankCardListResponse
import com.valleto.voicemountain.bean.BankcardBean
import com.valleto.voicemountain.bean.BannerResponse
import com.valleto.voicemountain.bean.CashDetailResponse
import com.valleto.voicemountain.bean.ChannelCheckResponse
import com.valleto.voicemountain.bean.CouponListResponse
import com.valleto.voicemountain.bean.IncomeBean
import com.valleto.voicemountain.bean.InviteCodeInfoResponse
import com.valleto.voicemountain.bean.LabelCategoryResponse
import com.valleto.voicemountain.bean.MessageDetailBean
import com.valleto.voicemountain.bean.MessageListResponse
import com.valleto.voicemountain.bean.MessageStatusResponse
import com.valleto.voicemountain.bean.PageResponse
import com.valleto.voicemountain.bean.PromotionBean
import com.valleto.voicemountain.bean.RedPacketCountBean
import com.valleto.voicemountain.bean.TokenBean
import com.valleto.voicemountain.bean.UserBadgeResponse
import com.valleto.voicemountain.bean.UserCertificateResultBean
import com.valleto.voicemountain.bean.UserInfoBean
import com.valleto.voicemountain.bean.UserLabelResponse
import com.valleto.voicemountain.bean.UserPicUploadBean
import com.valleto.voicemountain.bean.WithdrawBean
import com.valleto.voicemountain.bean.WithdrawChannelJudgeBean
import com.valleto.voicemountain.bean.WithdrawConfigResponse
import com.valleto.voicemountain.bean.WithdrawCouponListResponse
import com.valleto.voicemountain.bean.WithdrawJudgeBean
import com.valleto.voicemountain.bean.WithdrawMonthRecordResponse
import com.valleto.voicemountain.bean.WithdrawRecordDetailResponse
import com.valleto.voicemountain.bean.WithdrawRecordWorkListResponse
import com.valleto.voicemountain.bean.WithdrawResponse
import com.valleto.voicemountain.bean.WithdrawWorkListResponse
import com.valleto.voicemountain.bean.WorkBenchCountBean
import com.valleto.voicemountain.bean.WorkDetailBean
import com.valleto.voicemountain.bean.WorkListResponse
import com.valleto.voicemountain.bean.YFGCertificateResponse
import com.valleto.voicemountain.bean.request.ADRequest
import com.valleto.voicemountain.bean.request.AvatarUpdateRequest
import com.valleto.voicemountain.bean.request.BadgeDetailRequest
import com.valleto.voicemountain.bean.request.BankInfoRequest
import com.valleto.voicemountain.bean.request.BasePhoneRequest
import com.valleto.voicemountain.bean.request.BindBankcardRequest
import com.valleto.voicemountain.bean.request.ChannelCheckRequest
import com.valleto.voicemountain.bean.request.LabelUpdateRequest
import com.valleto.voicemountain.bean.request.LoginRequest
import com.valleto.voicemountain.bean.request.MessageDeleteRequest
import com.valleto.voicemountain.bean.request.MessageDetailRequest
import com.valleto.voicemountain.bean.request.NicknameUpdateRequest
import com.valleto.voicemountain.bean.request.PageRequest
import com.valleto.voicemountain.bean.request.ReWithdrawRequest
import com.valleto.voicemountain.bean.request.RegisterRequest
import com.valleto.voicemountain.bean.request.UnbindBankcardRequest
import com.valleto.voicemountain.bean.request.UserCertificateRequest
import com.valleto.voicemountain.bean.request.UserInfoCertificateRequest
import com.valleto.voicemountain.bean.request.UserWorkDetailHeaderRequest
import com.valleto.voicemountain.bean.request.WithdrawCouponRequest
import com.valleto.voicemountain.bean.request.WithdrawListRequest
import com.valleto.voicemountain.bean.request.WithdrawMonthRecordRequest
import com.valleto.voicemountain.bean.request.WithdrawRecordDetailRequest
import com.valleto.voicemountain.bean.request.WithdrawRequest
import com.valleto.voicemountain.bean.request.WorkDetailRequest
import com.valleto.voicemountain.bean.request.WorkListRequest
import com.valleto.voicemountain.bean.request.YFGCertificateRequest
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Several request types serve two endpoints: BasePhoneRequest serves both SMS code calls,
 * RegisterRequest serves register and resetPwd, ChannelCheckRequest serves getWithdrawConfig and
 * checkChannel, MessageDetailRequest serves message detail and status, and
 * WithdrawRecordDetailRequest serves a withdrawal's detail and its work list. getWorkDetail and
 * getUserWorkDetailHeader both yield WorkDetailBean, register and login both yield TokenBean, and
 * withdraw and reWithdraw both yield WithdrawResponse. Methods without a parameter POST with no
 * JSON body. getWithdrawList and getIncomeList wrap their lists in PageResponse.
 */
interface DataService {

    /**
     * 注册验证码
     */
    @POST("user/v1/login/register/smscode")
    fun registerCode(@Body body: BasePhoneRequest): Observable<BaseResponse<Any>>

    /**
     * 注册
     */
    @POST("user/v1/login/register")
    fun register(@Body body: RegisterRequest): Observable<BaseResponse<TokenBean>>

    /**
     * 重置密码验证码
     */
    @POST("user/v1/login/forget/smscode")
    fun resetPwdCode(@Body body: BasePhoneRequest): Observable<BaseResponse<Any>>

    /**
     * 重置密码
     */
    @POST("user/v1/login/forget/setNewPassword")
    fun resetPwd(@Body body: RegisterRequest): Observable<BaseResponse<Any>>

    /**
     * 用户登录
     */
    @POST("user/v1/login/login")
    fun login(@Body body: LoginRequest): Observable<BaseResponse<TokenBean>>

    /**
     * 用户登出
     */
    @POST("user/v1/login/logout")
    fun logout(): Observable<BaseResponse<Any>>

    /**
     * 用户信息
     */
    @POST("school/v1/wx/my/info")
    fun userInfo(): Observable<BaseResponse<UserInfoBean>>

    /**
     * 任务大厅 banner
     */
    @POST("school/v1/sys/hall/banner")
    fun getTopBanner(): Observable<BaseResponse<BannerResponse>>

    /**
     * 任务大厅广告
     */
    @POST("school/v1/sys/hall/ads")
    fun getAD(@Body body: ADRequest): Observable<BaseResponse<ADResponse>>

    /**
     * 获取文件上传url
     */
    @POST("user/v1/center/photo/upload")
    fun picUpload(@Body body: RequestBody): Observable<BaseResponse<UserPicUploadBean>>

    /**
     * 提现渠道判断
     */
    @POST("billing/v1/wx/wallet/withdraw/channel")
    fun withdrawChannelJudge(): Observable<BaseResponse<WithdrawChannelJudgeBean>>

    /**
     * 运服工接口验证
     */
    @POST("billing/v1/yfengong/employees/verify")
    fun yfgCertificate(@Body body: YFGCertificateRequest): Observable<BaseResponse<YFGCertificateResponse>>

    /**
     * 用户姓名和身份证提交
     */
    @POST("user/v1/center/userInfo/auth/edit")
    fun userCertificate(@Body body: UserCertificateRequest): Observable<BaseResponse<Any>>

    /**
     * 用户姓名和身份证接口验证
     */
    @POST("user/v1/center/wx/audit/idCard/check")
    fun userInfoCertificate(@Body body: UserInfoCertificateRequest): Observable<BaseResponse<Any>>

    /**
     * 用户姓名和身份证完成结果
     */
    @POST("user/v1/center/wx/audit/info/detail")
    fun userCertificateResult(): Observable<BaseResponse<UserCertificateResultBean>>

    /**
     * 提现判断
     */
    @POST("billing/v1/wx/wallet/withdraw/preJudge")
    fun withdrawJudge(): Observable<BaseResponse<WithdrawJudgeBean>>

    /**
     * 提现配置
     */
    @POST("billing/v1/wx/wallet/canWithdraw/config")
    fun getWithdrawConfig(@Body body: ChannelCheckRequest): Observable<BaseResponse<WithdrawConfigResponse>>

    /**
     * 提现工作
     */
    @POST("billing/v1/wx/wallet/canWithdraw/list")
    fun getWithdrawWorkList(): Observable<BaseResponse<WithdrawWorkListResponse>>

    /**
     * 提现资格判断接口
     */
    @POST("billing/v1/wx/wallet/withdraw/channel/usable")
    fun checkChannel(@Body body: ChannelCheckRequest): Observable<BaseResponse<ChannelCheckResponse>>

    /**
     * 上次提现信息
     */
    @POST("user/v1/bankcard/manage/wxBank/list")
    fun bankcardList2(): Observable<BaseResponse<BankCard2ListResponse>>

    /**
     * 获取提现时间列表
     */
    @POST("billing/v1/wx/wallet/withdrawMonth/list")
    fun withdrawMonthRecord(@Body body: WithdrawMonthRecordRequest): Observable<BaseResponse<WithdrawMonthRecordResponse>>

    /**
     * 获取银行卡列表
     */
    @POST("user/v1/bankcard/manage/show/binding/list")
    fun bankcardList(): Observable<BaseResponse<BankCardListResponse>>

    /**
     * 用户银行卡信息
     */
    @POST("user/v1/bankcard/manage/card/info/detail")
    fun getBankInfo(@Body body: BankInfoRequest): Observable<BaseResponse<BankcardBean>>

    /**
     * 绑定银行卡
     */
    @POST("user/v1/bankcard/manage/binding/add")
    fun bindBankcard(@Body body: BindBankcardRequest): Observable<BaseResponse<Any>>

    /**
     * 解绑银行卡
     */
    @POST("user/v1/bankcard/manage/remove/binding/edit")
    fun unbindBankcard(@Body body: UnbindBankcardRequest): Observable<BaseResponse<Any>>

    /**
     * 汇总总收入
     */
    @POST("user/v1/userAccount/totalCash/detail")
    fun getCashDetail(): Observable<BaseResponse<CashDetailResponse>>

    /**
     * 提现记录
     */
    @POST("billing/v1/wx/wallet/withdraw/list")
    fun getWithdrawList(@Body body: WithdrawListRequest): Observable<BaseResponse<PageResponse<List<WithdrawBean>>>>

    /**
     * 获取未读消息数
     */
    @POST("user/v1/user/message/new/count")
    fun getMessageCount(): Observable<BaseResponse<Int>>

    /**
     * 标签分类
     */
    @POST("user/v1/wx/member/labelList")
    fun labelList(): Observable<BaseResponse<LabelCategoryResponse>>

    /**
     * 提现优惠券列表
     */
    @POST("billing/v1/wx/wallet/cashCoupon/list")
    fun withdrawCouponList(@Body body: WithdrawCouponRequest): Observable<BaseResponse<WithdrawCouponListResponse>>

    /**
     * 我的优惠券
     */
    @POST("user/v1/wx/userCashCoupon/detailList")
    fun couponList(): Observable<BaseResponse<CouponListResponse>>

    /**
     * 有关的徽章列表(登录后)
     */
    @POST("core/v1/user/badge/list")
    fun getUserBadgeList(): Observable<BaseResponse<UserBadgeResponse>>

    /**
     * 用户标签列表
     */
    @POST("core/v1/user/label/list")
    fun getUserLabelList(): Observable<BaseResponse<UserLabelResponse>>

    /**
     * 修改用户昵称
     */
    @POST("user/v1/wx/member/updateNickname")
    fun updateNickName(@Body body: NicknameUpdateRequest): Observable<BaseResponse<Any>>

    /**
     * 修改用户头像
     */
    @POST("user/v1/wx/member/updatePhoto")
    fun updateAvatar(@Body body: AvatarUpdateRequest): Observable<BaseResponse<Any>>

    /**
     * 修改用户标签
     */
    @POST("user/v1/wx/member/updateLabels")
    fun updateLabel(@Body body: LabelUpdateRequest): Observable<BaseResponse<Any>>

    /**
     * 头像上传
     */
    @POST("user/v1/center/headPhoto/upload")
    fun avatarUpload(@Body body: RequestBody): Observable<BaseResponse<AvatarUploadBean>>

    /**
     * 消息列表
     */
    @POST("user/v1/user/message/list")
    fun getMessageList(): Observable<BaseResponse<MessageListResponse>>

    /**
     * 消息详情
     */
    @POST("user/v1/user/message/detail")
    fun getMessageDetail(@Body body: MessageDetailRequest): Observable<BaseResponse<MessageDetailBean>>

    /**
     * 消息状态
     */
    @POST("user/v1/user/message/getMessageStatus")
    fun getMessageStatus(@Body body: MessageDetailRequest): Observable<BaseResponse<MessageStatusResponse>>

    /**
     * 删除消息
     */
    @POST("user/v1/user/message/delete")
    fun deleteMessage(@Body body: MessageDeleteRequest): Observable<BaseResponse<Any>>

    /**
     * 可完成的作品
     */
    @POST("core/v1/workHall/list")
    fun getWorkList(@Body body: WorkListRequest): Observable<BaseResponse<WorkListResponse>>

    /**
     * 已完成的作品
     */
    @POST("core/v1/workHall/singleWork/detail")
    fun getWorkDetail(@Body body: WorkDetailRequest): Observable<BaseResponse<WorkDetailBean>>

    /**
     * 徽章墙
     */
    @POST("user/v1/center/badge/list")
    fun getBadgeWall(): Observable<BaseResponse<BadgeWallResponse>>

    /**
     * 徽章里程碑
     */
    @POST("user/v1/center/badge/detail/xcx/show")
    fun getBadgeDetail(@Body body: BadgeDetailRequest): Observable<BaseResponse<BadgeDetailResponse>>

    /**
     * 用户收益列表
     * @param body
     * @return
     */
    @POST("billing/v1/wx/wallet/input/list")
    fun getIncomeList(@Body body: PageRequest): Observable<BaseResponse<PageResponse<List<IncomeBean>>>>

    /**
     * 提现记录详情
     * @param body
     * @return
     */
    @POST("billing/v1/wx/wallet/withdraw/detail")
    fun withdrawRecordDetail(@Body body: WithdrawRecordDetailRequest): Observable<BaseResponse<WithdrawRecordDetailResponse>>

    /**
     * 提现记录工单详情
     * @param body
     * @return
     */
    @POST("billing/v1/wx/wallet/oneWithdrawSettle/list")
    fun withdrawRecordWorkList(@Body body: WithdrawRecordDetailRequest): Observable<BaseResponse<WithdrawRecordWorkListResponse>>

    /**
     * 申请提现
     * @param body
     * @return
     */
    @POST("billing/v1/wx/wallet/withdraw")
    fun withdraw(@Body body: WithdrawRequest): Observable<BaseResponse<WithdrawResponse>>


    /**
     * 换卡重新提现
     * @param body
     * @return
     */
    @POST("billing/v1/wx/wallet/withdraw/replaceCard")
    fun reWithdraw(@Body body: ReWithdrawRequest): Observable<BaseResponse<WithdrawResponse>>

    /**
     * 工单作品详情
     * @param body
     * @return
     */
    @POST("core/v1/user/work/draw/detail")
    fun getUserWorkDetailHeader(@Body body: UserWorkDetailHeaderRequest): Observable<BaseResponse<WorkDetailBean>>

    /**
     * 工作台作品统计
     * @return
     */
    @POST("core/v1/user/work/myWork/count")
    fun getWorkBenchCount(): Observable<BaseResponse<WorkBenchCountBean>>

    /**
     * 获取推广数据概览
     * @return
     */
    @POST("user/v1/wx/myInvite/detail")
    fun getPromotionData(): Observable<BaseResponse<PromotionBean>>

    /**
     * 获取邀请码
     */
    @POST("user/v1/wx/myInvite/code")
    fun getInviteCode(): Observable<BaseResponse<InviteCodeInfoResponse>>

    /**
     * 获取红包数量
     * @return
     */
    @POST("user/v1/wx/userCashCoupon/cashCouponNum")
    fun getRedPacketCount(): Observable<BaseResponse<RedPacketCountBean>>

}
