/*
 * Carries three nullable workbench counts, each null when absent.
 */
package com.valleto.voicemountain.bean

data class WorkBenchCountBean(
    var checking: Int? = null,
    var working: Int? = null,
    var waitFinish: Int? = null,
)
