/*
 * Shows four buttons that each open the workbench through MiniProgramJumpUtils, and keeps count
 * badges on three of them. Each time the fragment resumes, loadData asks DataProvider's service
 * for the counts, and the success callback writes them into the badges. A failed request only
 * shows a short toast. Clicking a button clears and hides its own badge before the jump, so the
 * badge stays hidden until a later reload reports a positive count.
 */
package com.valleto.voicemountain.workbench

import android.view.View

import com.valleto.voicemountain.R
import com.valleto.voicemountain.base.BaseFragment
import com.valleto.voicemountain.base.MToast
import com.valleto.voicemountain.service.DataProvider
import com.valleto.voicemountain.service.process.RxStreamUtils
import com.valleto.voicemountain.utils.MiniProgramJumpUtils
import kotlinx.android.synthetic.main.fragment_workbench.*

class WorkbenchFragment : BaseFragment() {

    override fun getContentViewId(): Int {
        return R.layout.fragment_workbench
    }

    // Each listener hides its badge first, so the number disappears at once. The jump2Workbench
    // argument is passed through unchanged, and the more button passes null.
    override fun afterCreate() {
        super.afterCreate()
        btn_unconfirmed.setOnClickListener {
            tv_unconfirmed_num.text = ""
            tv_unconfirmed_num.visibility = View.GONE
            MiniProgramJumpUtils.instance.jump2Workbench(6)
        }
        btn_working.setOnClickListener {
            tv_working_num.text = ""
            tv_working_num.visibility = View.GONE
            MiniProgramJumpUtils.instance.jump2Workbench(1)
        }
        btn_wait_account.setOnClickListener {
            tv_wait_account_num.text = ""
            tv_wait_account_num.visibility = View.GONE
            MiniProgramJumpUtils.instance.jump2Workbench(60)
        }
        // The more badge is only hidden here; loadData never sets it, so it can never be shown
        // again.
        btn_more.setOnClickListener {
            tv_more_num.text = ""
            tv_more_num.visibility = View.GONE
            MiniProgramJumpUtils.instance.jump2Workbench(null)
        }
    }

    // Loading in onResume rather than once at creation refreshes the counts every time the user
    // returns, for example after coming back from a jump.
    override fun onResume() {
        super.onResume()
        loadData()
    }

    private fun loadData() {
        addDisposable(
            DataProvider.getDataService().getWorkBenchCount()
                .compose(RxStreamUtils.apply())
                .subscribe({
                    // If the response or its t is null, nothing is updated and every badge keeps
                    // its previous text and visibility.
                    it?.t?.let { bean ->
                        // Badge counts: hidden when zero, capped at "99+"
                        (bean.checking ?: 0).apply {
                            if (this <= 0) {
                                tv_unconfirmed_num.visibility = View.GONE
                            } else {
                                if (this < 100) {
                                    tv_unconfirmed_num.visibility = View.VISIBLE
                                    tv_unconfirmed_num.text = this.toString()
                                } else {
                                    tv_unconfirmed_num.visibility = View.VISIBLE
                                    tv_unconfirmed_num.text = "99+"
                                }
                            }
                        }
                        (bean.working ?: 0).apply {
                            if (this <= 0) {
                                tv_working_num.visibility = View.GONE
                            } else {
                                if (this < 100) {
                                    tv_working_num.visibility = View.VISIBLE
                                    tv_working_num.text = this.toString()
                                } else {
                                    tv_working_num.visibility = View.VISIBLE
                                    tv_working_num.text = "99+"
                                }
                            }
                        }
                        (bean.waitFinish ?: 0).apply {
                            if (this <= 0) {
                                tv_wait_account_num.visibility = View.GONE
                            } else {
                                if (this < 100) {
                                    tv_wait_account_num.visibility = View.VISIBLE
                                    tv_wait_account_num.text = this.toString()
                                } else {
                                    tv_wait_account_num.visibility = View.VISIBLE
                                    tv_wait_account_num.text = "99+"
                                }
                            }
                        }
                    }
                }, {
                    // Only a toast is shown; the badges are left as they were, and the message may
                    // be null.
                    MToast.showShort(it?.message)
                })
        )
    }
}
