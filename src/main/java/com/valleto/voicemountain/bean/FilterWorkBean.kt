/*
 * Selectable work entry built from a WithdrawWorkBean by a factory that copies id, name, time and
 * amount.
 */
package com.valleto.voicemountain.bean

data class FilterWorkBean(
    var isSelect: Boolean = false,
    var id: Int? = null,
    var name: String? = null,
    var createTime: String? = null,
    var amount: String? = null
) {

    companion object {
        /**
         * A null input gives null; otherwise isSelect starts false and workName becomes name.
         */
        fun getFilterWorkBean(workBean: WithdrawWorkBean?): FilterWorkBean? {
            return if (workBean == null) {
                null
            } else {
                FilterWorkBean(
                    false,
                    workBean.id,
                    workBean.workName,
                    workBean.createTime,
                    workBean.amount
                )
            }

        }
    }
}
