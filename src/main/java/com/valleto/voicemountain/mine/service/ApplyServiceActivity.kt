/*
 * Shows the screen where a user applies to register as an individual business. It fills a fixed
 * notice into the content view and hands the apply button off to a mini program jump, so the
 * application itself happens outside this screen.
 */
package com.valleto.voicemountain.mine.service

import android.graphics.Color

import com.valleto.voicemountain.R
import com.valleto.voicemountain.base.BaseActivity
import com.valleto.voicemountain.utils.MiniProgramJumpUtils
import kotlinx.android.synthetic.main.activity_service_apply.*

class ApplyServiceActivity : BaseActivity() {
    override fun getContentViewId(): Int {
        return R.layout.activity_service_apply
    }

    override fun afterCreate() {
        super.afterCreate()
        setTitle("个体工商户申请", Color.parseColor("#FFFFFF"))
        // The notice is a hard-coded string: tabs indent the opening paragraph and each "\n"
        // starts a new item. Its last item works the tax out in full, so 30001 × 0.7% = 210.01.
        tv_content.text =
            "\t\t\t\t个体工商户注册服务由示例之声与“好活”平台合作提供。用户基于自愿原则可注册成为创客，享受每月累计提现收入3万元以下免税的国家税收优惠政策。注册需与水滴（昆山）孵化器有限公司签订《个人工作室注册协议》与《项目转包协议》。申请注册前，请仔细阅读以下内容： \n" +
                    "1.以下身份不建议注册个体工商户 \n" +
                    "- 国家公职 人员； \n" +
                    "- 正在申请或已经成为低保户、困难户、困难家庭等； \n" +
                    "- 正在享受及未来有可能享受中低收入家庭或人群医疗救助和补助、领取失业救济金、生活津贴、教育补助等各种救济、补贴、补助、津贴、救济金、慰问金、领取保障待遇； \n" +
                    "- 正在享受及未来有可能享受失业保险待遇，正在享受及未来有可能享受关于医疗报销优惠待遇； \n" +
                    "- 正在享受及未来有可能享受政策性、保障性住房、经济适用住房； \n" +
                    "- 正在享受及未来有可能享受中低收入家庭或人群购房贷款贴息、租赁补贴、租房补贴、供水、电、暖补贴等各种补贴待遇； \n" +
                    "- 其他根据国家相关政策正在享受及未来有可能享受当地低收入人群或家庭政策性优惠、保障待遇、当地积分落户等其他政策。 \n" +
                    "2.申请成功的个体工商户营业执照只能用于通过示例之声平台承接业务，不能办理其它事项。\n" +
                    "3. 开通个体工商户服务后，连续六个月未发生提现结算，个体工商户将自动注销。\n" +
                    "4. 若月提现累计大于30000元，将按0.7%计算全额缴纳个税，例本月提现30001，需要缴纳30001元*0.7%=210.01元。"

        // Tapping apply stores nothing locally; it only calls jump2SingleService on the shared
        // MiniProgramJumpUtils instance.
        btn_apply.setOnClickListener {
            MiniProgramJumpUtils.getInstance().jump2SingleService()
        }
    }


}
