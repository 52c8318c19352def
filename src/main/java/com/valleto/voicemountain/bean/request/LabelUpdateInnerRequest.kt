/*
 * Pairs a nullable label category id with its list of label ids.
 */
package com.valleto.voicemountain.bean.request

class LabelUpdateInnerRequest {
    var labelCategId: Int? = null
    var labelIds: List<Int> = ArrayList()
}
