/*
 * Holds one label; isSelect() is true only when the flag equals 1.
 */
package com.valleto.voicemountain.bean

data class LabelBean(var id: Int? = null, var name: String? = null, var isSelect: Int? = null) {

    fun isSelect(): Boolean = isSelect == 1
}
