package com.valleto.voicemountain.bean.request

/**
 * Adds nullable work, start and sort types plus a sub-sort type of zero to the paging fields.
 */
class WorkListRequest : PageRequest() {
    var workType: Int? = null
    var startType: Int? = null
    var sortType: Int? = null
    var subSortType: Int = 0
}
