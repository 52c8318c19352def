/*
 * Groups a category's labels; isMultipleSelect holds only when selectType equals 2, so null or
 * other values give false.
 */
package com.valleto.voicemountain.bean

data class LabelCategoryBean(
    var categId: Int? = null, var categName: String? = null,
    var selectType: Int? = null,
    var labelList: List<LabelBean>?
) {
    val isMultipleSelect get() = selectType == 2

}
