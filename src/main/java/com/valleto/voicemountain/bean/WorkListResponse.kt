/*
 * Holds one page of work items and a total count used for paging.
 */
package com.valleto.voicemountain.bean

data class WorkListResponse(
    var workList: MutableList<WorkBean>? = null,
    var totalCount: Int? = 0
) {
    /**
     * Assumes twenty items per page: totalCount 45 with page 2 gives 45 > 40, so true.
     */
    fun hasNext(page: Int) = (totalCount ?: 0) > page * 20
}
