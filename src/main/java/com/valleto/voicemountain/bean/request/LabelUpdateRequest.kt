/*
 * Wraps a mutable list of per-category label selections, starting empty.
 */
package com.valleto.voicemountain.bean.request

class LabelUpdateRequest {
    var labelCategIds: MutableList<LabelUpdateInnerRequest> = ArrayList()
}
