/*
 * Maps a banner's numeric type to a destination. Types 3, 4 and 5 start an in-app activity, and
 * the other types open a page of the WeChat mini program through MiniProgramJumpUtils. A linkId of
 * -1 selects a list or home page, and any other value goes into the page path as a query
 * parameter. Mini program jumps need MiniProgramJumpUtils.init to have run first.
 */
package com.valleto.voicemountain.utils

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.valleto.voicemountain.bean.BannerBean
import com.valleto.voicemountain.home.WorkDetailActivity
import com.valleto.voicemountain.login.LoginActivity
import com.valleto.voicemountain.mine.message.MessageDetailActivity
import com.valleto.voicemountain.mine.message.MessageListActivity
import com.valleto.voicemountain.service.SpProvider
import com.valleto.voicemountain.web.WebActivity

object BannerJumpUtils {

    fun jump(context: Context?, bean: BannerBean?) {
        // A null banner falls back to the mini program home page, the same as an unknown type.
        if (bean == null) {
            MiniProgramJumpUtils.instance.jump2HomePage()
            return
        }
        when (bean.type) {
            1 -> {
                if (bean.linkId == -1) {
                    MiniProgramJumpUtils.instance.jump2College()
                } else {
                    // For example, linkId 12 gives the path pages/Class-detail/main?id=12.
                    MiniProgramJumpUtils.instance.jump2Page("pages/Class-detail/main?id=${bean.linkId}")
                }
            }
            2 -> {
                MiniProgramJumpUtils.instance.jump2Page(
                    if (bean.linkId == -1) {
                        "pages/QA-home/main"
                    } else {
                        "pages/QA-detail/main?id=${bean.linkId}"
                    }
                )
            }
            // The activity branches use safe calls, so a null context makes them do nothing; the
            // mini program branches need no context.
            3 -> {
                context?.startActivity(WebActivity.createIntent(context, bean.linkContent))
            }
            4 -> {
                context?.startActivity(WorkDetailActivity.createIntent(context, bean.workId))
            }
            5 -> {
                // An empty or missing token counts as logged out and sends the user to
                // LoginActivity instead of the message pages.
                if (TextUtils.isEmpty(SpProvider.spUtils.getString("token", ""))) {
                    context?.startActivity(Intent(context, LoginActivity::class.java))
                } else {
                    if (bean.linkId == -1) {
                        context?.startActivity(Intent(context, MessageListActivity::class.java))
                    } else {
                        context?.startActivity(MessageDetailActivity.createIntent(context, bean.linkId))
                    }
                }
            }
            6 -> {
                MiniProgramJumpUtils.instance.jump2Page("pages/me/welfare/main")
            }
            7 -> {
                MiniProgramJumpUtils.instance.jump2SingleService()
            }
            8 -> {
                if (bean.linkId == -1) {
                    MiniProgramJumpUtils.instance.jump2Mall()
                } else {
                    MiniProgramJumpUtils.instance.jump2Mall()
                }
            }
            9 -> {
                MiniProgramJumpUtils.instance.jump2Page(
                    if (bean.linkId == -1) {
                        "pages/recruitment/recruitment-list/main"
                    } else {
                        "pages/recruitment/recruitment-list/main?id=${bean.linkId}"
                    }
                )
            }
            // For type 0 the detail page has a different path from the list page and takes linkId
            // as item rather than id.
            0 -> {
                MiniProgramJumpUtils.instance.jump2Page(
                    if (bean.linkId == -1) {
                        "pages/certification/main"
                    } else {
                        "pages/pageContent/contentCer/main?item=${bean.linkId}"
                    }
                )
            }
            else -> MiniProgramJumpUtils.instance.jump2HomePage()
        }
    }
}
