/*
 * Shows a layout with a single button whose click hands off to MiniProgramJumpUtils to open the
 * college page, while BaseFragment receives the layout id and calls afterCreate.
 */
package com.valleto.voicemountain.college

import android.widget.TextView
import com.valleto.voicemountain.R
import com.valleto.voicemountain.base.BaseFragment
import com.valleto.voicemountain.utils.MiniProgramJumpUtils

class CollegeFragment : BaseFragment() {

    override fun getContentViewId(): Int = R.layout.fragment_college

    override fun afterCreate() {
        super.afterCreate()

        // The non-null assertion on view throws if afterCreate ever runs before the fragment's
        // view exists.
        view!!.findViewById<TextView>(R.id.btn_jump).setOnClickListener {
            MiniProgramJumpUtils.getInstance().jump2College()
        }
    }

}
