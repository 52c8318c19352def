/*
 * Loads label categories from the data service, shows each as a tappable row in a side column, and
 * lists the chosen category's labels in a wrapping flexbox grid. fillData builds the rows and
 * seeds validLabelIds with the labels the server already flags as selected. selectCategory and
 * fillLabelData then swap the grid's contents. Label taps edit validLabelIds under single- or
 * multi-select rules and rewrite each label's isSelect flag to match. On back after any tap, the
 * non-empty id lists go out in one update request, and the screen closes only if it succeeds.
 */
package com.valleto.voicemountain.mine.user

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.valleto.voicemountain.R
import com.valleto.voicemountain.base.BaseActivity
import com.valleto.voicemountain.base.MToast
import com.valleto.voicemountain.bean.LabelBean
import com.valleto.voicemountain.bean.LabelCategoryBean
import com.valleto.voicemountain.bean.request.LabelUpdateInnerRequest
import com.valleto.voicemountain.bean.request.LabelUpdateRequest
import com.valleto.voicemountain.ext.dp2px
import com.valleto.voicemountain.ext.inflate
import com.valleto.voicemountain.service.DataProvider
import com.valleto.voicemountain.service.process.RxStreamUtils
import kotlinx.android.synthetic.main.activity_user_label_edit.*
import kotlinx.android.synthetic.main.item_label.view.*

class UserLabelEditActivity : BaseActivity() {

    // Assigned in fillData; every later use comes through selectCategory, which fillData calls
    // only after the assignment.
    private lateinit var labelAdapter: LabelAdapter
    // Same index order as labelData keys, so selectCategory can restyle both the old row and the
    // new one.
    private val labelCategoryTvs = mutableListOf<TextView>()
    // Starts at -1 so the first selectCategory(0) skips removing a highlight from a previous row.
    private var curCategoryIndex = -1
    // Keyed by position in the server list, not by category id.
    private var labelData = mutableMapOf<Int, LabelCategoryBean?>()
    // Keyed by category id. A single-select category keeps at most one id, which is replaced in
    // place.
    private val validLabelIds = mutableMapOf<Int?, MutableList<Int?>>()
    // Set on any label tap, even one that restores the original choice; onBackPressed uses it to
    // decide between saving and leaving.
    private var hasChange = false
    override fun afterCreate() {
        super.afterCreate()
        setTitle("谷民档案", Color.parseColor("#FFFFFF"))
        loadData()
    }

    private fun loadData() {
        showDialogLoading()
        addDisposable(
            DataProvider.dataService.labelList()
                .compose(RxStreamUtils.apply())
                .subscribe({
                    hideDialogLoading()
                    // A response with a null t hides the dialog and leaves the screen empty.
                    it.t?.run {
                        fillData(labelCategList)
                    }
                }) {
                    hideDialogLoading()
                    MToast.showShort(it?.message)
                }
        )
    }

    private fun fillData(labelCateList: List<LabelCategoryBean?>?) {
        // With no categories, nothing is built and labelAdapter stays unassigned.
        if (labelCateList.isNullOrEmpty()) {
            return
        }

        labelData.clear()
        FlexboxLayoutManager().apply {
            flexWrap = FlexWrap.WRAP
            flexDirection = FlexDirection.ROW
            rv_label.layoutManager = this
        }
        labelAdapter = LabelAdapter()

        rv_label.adapter = labelAdapter


        labelCateList.forEachIndexed { index, item ->
            val tv = TextView(this)
            labelData.put(index, item)
            var categName = item?.categName ?: ""
            // Example: a 7-character name keeps its first 4 characters plus "..."; names of 4 or
            // fewer characters are shown whole.
            if (categName.length > 4) {
                categName = categName.substring(0, 4) + "..."
            }
            tv.text = categName
            tv.textSize = 15f
            tv.ellipsize = TextUtils.TruncateAt.END
            tv.setTextColor(Color.parseColor("#181818"))
            tv.gravity = Gravity.CENTER
            // The tag carries the list index, so the click handler can find both the row and the
            // labelData entry.
            tv.tag = index
            tv.setBackgroundColor(Color.parseColor("#F6F6F6"))
            tv.setOnClickListener {
                selectCategory(tv.tag as Int)
            }
            ll_category.addView(tv, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp2px(44f)))
            labelCategoryTvs.add(tv)

            // Every category gets a list, even an empty one, so the later !! lookups by categId
            // find an entry.
            validLabelIds[item?.categId] = mutableListOf()
            item?.labelList?.run {
                if (isNotEmpty()) {
                    forEach { label ->
                        val selectedIds = validLabelIds[item.categId]!!
                        if (label!!.isSelect()) {
                            // Example: in a single-select category with labels 5 and 9 both
                            // flagged, the list ends as [9], because the later label overwrites
                            // slot 0.
                            if (item.isMultipleSelect) {
                                selectedIds.add(label.id)
                            } else {
                                if (selectedIds.isNotEmpty()) {
                                    selectedIds[0] = label.id
                                } else {
                                    selectedIds.add(label.id)
                                }
                            }
                        }
                    }
                }
            }
        }

        // Highlights the first row and fills the grid with its labels.
        selectCategory(0)
    }

    private fun selectCategory(index: Int) {
        // Tapping the row that is already current does nothing.
        if (index == curCategoryIndex) {
            return
        }
        if (curCategoryIndex >= 0) {
            labelCategoryTvs[curCategoryIndex].setBackgroundColor(Color.parseColor("#F6F6F6"))
        }
        curCategoryIndex = index
        labelCategoryTvs[index].setBackgroundColor(Color.parseColor("#FFFFFF"))

        fillLabelData(labelData[index])
    }

    private fun fillLabelData(categoryBean: LabelCategoryBean?) {
        if (categoryBean == null) {
            // Clears the grid; the select-type text keeps its previous value.
            labelAdapter.addData(null)
            return
        }
        tv_select_type.text = if (categoryBean.isMultipleSelect) "多选" else "单选"
        val labels = categoryBean.labelList
        if (labels.isNullOrEmpty()) {
            labelAdapter.addData(null)
            return
        }
        // Replaces the previous category's callback. The closure captures categoryBean, so taps
        // only ever edit this category's id list.
        labelAdapter.labelOption = { _, lableBean ->
            hasChange = true
            val selectedIds = validLabelIds[categoryBean.categId]
            if (lableBean?.isSelect() == true) {
                // Tapping a selected label removes it. In single-select the list is cleared, so
                // the category can end with no label chosen.
                if (categoryBean.isMultipleSelect) {
                    selectedIds!!.remove(lableBean.id)
                } else {
                    if (selectedIds!!.isNotEmpty()) {
                        selectedIds.clear()
                    }
                }
            } else {
                // Example: a single-select list holding [5] becomes [9] after tapping label 9; a
                // multi-select list becomes [5, 9].
                if (categoryBean.isMultipleSelect) {
                    selectedIds!!.add(lableBean?.id)
                } else {
                    if (selectedIds!!.isNotEmpty()) {
                        selectedIds[0] = lableBean?.id
                    } else {
                        selectedIds.add(lableBean?.id)
                    }
                }
            }

            // sync each label's selection state with the chosen ids
            categoryBean.labelList!!.forEach {
                // Ids in the list get flag 1 and all others get 2, so the rebind shows the new
                // state.
                if (selectedIds.contains(it?.id)) {
                    it?.isSelect = 1
                } else {
                    it?.isSelect = 2
                }
            }
            labelAdapter.notifyDataSetChanged()
        }
        labelAdapter.addData(categoryBean.labelList)
    }

    override fun onBackPressed() {
        // With changes, back saves instead of leaving; if the request fails, the user stays on
        // this screen.
        if (hasChange) {
            updateLabelSelect()
        } else {
            super.onBackPressed()
        }
    }

    private fun updateLabelSelect() {
        val request = LabelUpdateRequest()
        // Categories with empty id lists are left out of the request; null ids inside a list are
        // dropped by filterNotNull.
        validLabelIds.forEach { (t, u) ->
            if (u.isNotEmpty()) {
                val inner = LabelUpdateInnerRequest()
                inner.labelCategId = t
                inner.labelIds = u.filterNotNull()
                request.labelCategIds.add(inner)
            }
        }

        showDialogLoading()
        addDisposable(
            DataProvider.dataService.updateLabel(request)
                .compose(RxStreamUtils.apply())
                .subscribe({
                    hideDialogLoading()
                    MToast.showShort("标签更新成功")
                    // Closes only after the server accepts the update.
                    finish()
                }) {
                    hideDialogLoading()
                    MToast.showShort(it?.message)
                }
        )
    }

    // Holds one category's labels at a time; the activity replaces them through addData on each
    // category switch.
    inner class LabelAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val data = mutableListOf<LabelBean?>()
        var labelOption: ((Int, LabelBean?) -> Unit)? = null
        /**
         * Replaces all rows; null leaves the grid empty.
         */
        fun addData(data: List<LabelBean?>?) {
            this.data.clear()
            data?.let { this.data.addAll(it) }
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return inflate(parent, R.layout.item_label)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder.itemView.apply {
                val item = data[position]
                tv_label.text = item?.name
                // Drives the item view's selected state from the label's own flag, not from
                // validLabelIds.
                isSelected = item?.isSelect() == true
                setOnClickListener {
                    // The position is captured at bind time; notifyDataSetChanged after each tap
                    // rebinds every row, so it stays current.
                    labelOption?.invoke(position, item)
                }
            }
        }

        override fun getItemCount(): Int {
            return data.size
        }

    }

    // Supplies rv_label, ll_category and tv_select_type, which are used through the synthetic
    // imports.
    override fun getContentViewId(): Int {
        return R.layout.activity_user_label_edit
    }
}
