/*
 * Wraps a nullable list of label categories, null by default.
 */
package com.valleto.voicemountain.bean

data class LabelCategoryResponse(var labelCategList: List<LabelCategoryBean>? = null)
