/*
 * Holds a user's real-name certification result: audit status, message and time, sex, photo, name
 * and ID number.
 */
package com.valleto.voicemountain.bean

data class UserCertificateResultBean(
    /**
     * 认证状态：0：未认证，1：认证中，2：通过，3：审核不通过
     */
    var auditStatus: Int? = null,
    //认证结果
    var auditMsg: String? = null,
    //认证时间
    var authTime: String? = null,
    //真实的性别，1男
    var sex: Int? = null,
    //照片
    var photoUrl: String? = null,
    //真实姓名
    var realName: String? = null,
    //身份证号
    var idCard: String? = null
) {
    /**
     * Compare auditStatus against these; because auditStatus is nullable, a null matches none of
     * them.
     */
    companion object {
        //0：未认证
        const val STATUS_UN_CERTIFICATE = 0
        //1：认证中
        const val STATUS_CERTIFICATING = 1
        //2：通过
        const val STATUS_SUCCESS = 2
        //3：审核不通过
        const val STATUS_FAILURE = 3
    }

    /**
     * True only when sex is exactly 1; null or any other value gives false.
     */
    val isMale: Boolean get() {
        return sex != null && sex == 1
    }
}
