/*
 * Page of results; hasNext treats a null total as zero, twenty items per page.
 */
package com.valleto.voicemountain.bean

class PageResponse<T> {
    var total: Int? = 0
    var list: T? = null

    fun hasNext(page: Int): Boolean {
        return total ?: 0 > (page) * 20
    }
}
