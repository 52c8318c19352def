/*
 * Describes who may receive something and turns its numeric condition code into a Chinese label.
 */
package com.valleto.voicemountain.bean

data class WorkRequireBean(
    var receiveType: Int? = null,
    var condition: Int? = null,
    var receiveList: MutableList<WorkBadgeBean>? = null
) {

    /**
     * Codes 2 to 4 pick fixed labels, and null or any other code falls back to the default label;
     * isBadge changes only code 3's wording.
     */
    fun getConditionDesc(isBadge: Boolean = false): String {
        return when (condition) {
            2 -> {
                "以下满足一个即可"
            }
            3 -> {
                "有下列${if (isBadge) "徽章" else "标签"}的不能领取"
            }
            4 -> {
                "有下列其中之一的不能领取"
            }
            else -> {
                "必备"
            }
        }
    }

}
