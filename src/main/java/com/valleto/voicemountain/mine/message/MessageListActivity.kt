/*
 * Lists the user's messages, lets a row be deleted by swiping it open and tapping a delete button,
 * and passes a tapped row's messageInstationId to MiniProgramJumpUtils. Each onResume reloads the
 * list from the server. The result is copied into messageList and then into the adapter's own
 * list, so the two hold the same items in the same order. Deletion looks up the bean in
 * messageList by the row's position and asks the server to delete it; only after success does it
 * remove that index from both lists.
 */
package com.valleto.voicemountain.mine.message

import android.graphics.Color
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.valleto.voicemountain.R
import com.valleto.voicemountain.base.BaseActivity
import com.valleto.voicemountain.base.MToast
import com.valleto.voicemountain.bean.MessageBean
import com.valleto.voicemountain.bean.MessageListResponse
import com.valleto.voicemountain.bean.request.MessageDeleteRequest
import com.valleto.voicemountain.ext.dp2px
import com.valleto.voicemountain.ext.inflate
import com.valleto.voicemountain.service.DataProvider
import com.valleto.voicemountain.service.process.RxStreamUtils
import com.valleto.voicemountain.utils.MiniProgramJumpUtils
import com.valleto.voicemountain.widget.GlideCircleTransform
import com.yanzhenjie.recyclerview.SwipeMenuItem
import io.reactivex.functions.Consumer
import android.support.v4.content.ContextCompat
import kotlinx.android.synthetic.main.activity_message_list.*

class MessageListActivity : BaseActivity() {

    private lateinit var messageAdapter: MessageAdapter
    // Mirror of the adapter's rows: index i here must be the bean shown at position i, since
    // deleteMessage uses the menu position to pick the id to delete.
    private val messageList = mutableListOf<MessageBean>()

    override fun afterCreate() {
        super.afterCreate()
        setTitle("消息", Color.parseColor("#FFFFFF"))
        messageAdapter = MessageAdapter()
        // Every row gets a single right-side item, 80dp wide and full row height, with a delete
        // icon on a red background.
        rv_list.setSwipeMenuCreator { _, rightMenu, _ ->
            val width = this@MessageListActivity.dp2px(80f)
            val item = SwipeMenuItem(this@MessageListActivity)
                    .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                    .setWidth(width)
                    .setImage(ContextCompat.getDrawable(this@MessageListActivity, R.drawable.ic_delete))
                    .setBackgroundColor(Color.parseColor("#E94F4F"))
            rightMenu!!.addMenuItem(item)
        }

        // Closes the swiped row first, then deletes the message at that row's position.
        rv_list.setOnItemMenuClickListener { bridge, pos ->
            bridge.closeMenu()
            deleteMessage(pos)
        }

        rv_list.setBackgroundColor(Color.parseColor("#FFFFFF"))
        rv_list.layoutManager = LinearLayoutManager(this)
        rv_list.adapter = messageAdapter
    }

    override fun onResume() {
        super.onResume()
        loadData()
    }

    private fun loadData() {
        showDialogLoading()
        addDisposable(DataProvider.getDataService().getMessageList()
                .compose(RxStreamUtils.apply())
                .subscribe(Consumer { data ->
                    hideDialogLoading()
                    data?.t?.let {
                        fillData(it)
                    }
                }, Consumer { e ->
                    hideDialogLoading()
                    MToast.showShort(e?.message)
                }))
    }

    private fun fillData(response: MessageListResponse) {
        val list = response.messageList
        // A payload without messageList keeps the current rows, while an empty list clears them.
        if (list != null) {
            messageList.clear()
            messageList.addAll(list.toMutableList())
            // The adapter copies the items, so later changes to messageList do not reach it, and
            // deletions must update both lists.
            messageAdapter.addData(messageList)
        }
    }

    private fun deleteMessage(index: Int?) {
        // A null position, or one outside messageList, is ignored and no request is sent.
        if (index == null) {
            return
        }
        if (index in 0 until messageList.size) {
            val bean = messageList[index]
            val request = MessageDeleteRequest()
            // The server deletes by the bean's id, not by its position.
            request.userMessageId = bean.id
            showDialogLoading()
            addDisposable(DataProvider.getDataService().deleteMessage(request)
                    .compose(RxStreamUtils.apply())
                    .subscribe(Consumer {
                        hideDialogLoading()
                        MToast.showShort("删除成功")
                        // The index is the one captured when the swipe menu was tapped. For
                        // example, deleting row 2 removes item 2 from messageList and from the
                        // adapter, which keeps the two aligned.
                        messageList.removeAt(index)
                        messageAdapter.removeItem(index)
                    }, Consumer {e ->
                        hideDialogLoading()
                        MToast.showShort(e?.message)
                    }))
        }
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_message_list
    }

    inner class MessageAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Own copy of the rows, replaced as a whole by addData.
         */
        private val data: MutableList<MessageBean> = mutableListOf()

        fun removeItem(pos: Int) {
            data.removeAt(pos)
            // Redraws every row rather than animating only the removed one.
            notifyDataSetChanged()
        }

        fun addData(data: List<MessageBean>) {
            this.data.clear()
            this.data.addAll(data)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return inflate(parent, R.layout.item_message)
        }

        override fun getItemCount(): Int {
            return data.size
        }

        override fun onBindViewHolder(vh: RecyclerView.ViewHolder, position: Int) {
            val bean = data[position]
            val itemView = vh.itemView

            val iv = itemView.findViewById<ImageView>(R.id.iv_message)
            Glide.with(this@MessageListActivity)
                    .load(bean.headUrl)
                    .transform(GlideCircleTransform(this@MessageListActivity))
                    .into(iv)

            itemView.findViewById<TextView>(R.id.hintTv).also {
                // The hint view is shown only for unread messages and hidden otherwise, so
                // recycled rows don't keep a stale hint.
                it.visibility = if (bean.isUnRead()) View.VISIBLE else View.GONE
            }
            itemView.findViewById<TextView>(R.id.titleTv).also {
                it.text = bean.title
            }
            itemView.findViewById<TextView>(R.id.descTv).also {
                it.text = bean.subTitle
            }
            itemView.findViewById<TextView>(R.id.timeTv).also {
                it.text = bean.sendTime
            }
            // A new listener is set on each bind, so a recycled row always opens the message it
            // currently shows.
            itemView.setOnClickListener {
                MiniProgramJumpUtils
                        .getInstance()
                        .jump2MessageDetail(bean.messageInstationId)
            }
        }

    }

}
