package com.valleto.voicemountain.bean.request

/**
 * Open paging base: the page number starts at zero and the page size is fixed at twenty.
 */
open class PageRequest {
    var pageNum: Int = 0
    private val pageSize: Int = 20
}
