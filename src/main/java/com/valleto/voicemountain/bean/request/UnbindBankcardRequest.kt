/*
 * Body of the unbind request; id stays null until the caller sets it.
 */
package com.valleto.voicemountain.bean.request

class UnbindBankcardRequest {
    /**
     * 要解绑的银行卡id
     */
    var id: Int? = null
}
