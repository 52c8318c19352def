/*
 * Picks the launch path from the stored "protocol_hint" flag. When the flag is true, MainActivity
 * opens after a one-second delay; otherwise ProtocolHintDialog is shown, and its callbacks either
 * open MainActivity or just close the splash screen.
 */
package com.valleto.voicemountain.splash

import android.content.Intent
import android.os.Handler
import com.valleto.voicemountain.MainActivity
import com.valleto.voicemountain.R
import com.valleto.voicemountain.base.BaseActivity
import com.valleto.voicemountain.service.SpProvider
import com.valleto.voicemountain.widget.StatusBarUtil

class SplashActivity : BaseActivity() {
    override fun afterCreate() {
        super.afterCreate()
        StatusBarUtil.transparent(this)
        // 隐私政策
        if (SpProvider.spUtils.getBoolean("protocol_hint", false)) {
            // Handler() binds to the main thread's looper here, so the start and finish run on the
            // UI thread after 1000 ms.
            Handler().postDelayed({
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }, 1000)
        } else {
            // Agreeing opens MainActivity and finishes; declining only finishes, which closes the
            // splash screen without opening anything else.
            ProtocolHintDialog(this, onPositiveClick = {
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }, onNegativeClick = {
                finish()
            }).show()
        }
    }

    override fun getContentViewId(): Int = R.layout.activity_splash
}
