package com.valleto.voicemountain.certification

import com.valleto.voicemountain.bean.request.UserCertificateRequest
import com.valleto.voicemountain.bean.request.UserInfoCertificateRequest
import com.valleto.voicemountain.host.Host
import com.valleto.voicemountain.service.BaseResponse
import com.valleto.voicemountain.service.DataProvider
import io.reactivex.Observable
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import stubserver.Cert
import stubserver.User
import java.net.URL
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.random.Random

/** The server's answer of a direct call; fails unless it is a success. */
fun <T> Observable<BaseResponse<T>>.ok(): T = blockingFirst().also { check(it.code == 0) { it.msg ?: "" } }.data

/** A valid 18-digit ID number of someone born on [birth] (odd sequence digit: male). */
fun idNumber(birth: LocalDate): String {
    val head = "110101" + birth.format(DateTimeFormatter.BASIC_ISO_DATE) + Random.nextInt(50).times(2).plus(1).toString().padStart(3, '0')
    val w = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
    return head + "10X98765432"[(0 until 17).sumOf { (head[it] - '0') * w[it] } % 11]
}

/** A picture the server hands out (real PNG bytes). */
fun png(): ByteArray = URL(Host.server.baseUrl + "img/test.png").readBytes()

/** Submits a certification for the logged-in user by direct calls; the server reviews it after reviewSeconds (5). */
fun certify(name: String, id: String) {
    val api = DataProvider.dataService
    api.userInfoCertificate(UserInfoCertificateRequest().apply { idCard = id; realName = name }).ok()
    val urls = (1..3).map {
        api.picUpload(MultipartBody.Builder().addFormDataPart("imgId", "$it")
            .addFormDataPart("idCardImage", "p.png", png().toRequestBody("image/png".toMediaTypeOrNull())).build()).ok().idCardImageUrl!!
    }
    api.userCertificate(UserCertificateRequest().apply {
        idCard = id; realName = name; idCardImageFront = urls[0]; idCardImageBack = urls[1]; idCardImageHand = urls[2]
    }).ok()
}

/** Brings the server's review of [user]'s certification due now, as if its reviewSeconds had passed. */
fun endReview(user: User) = Host.server.state {
    user.cert = user.cert!!.run { Cert(idCard, realName, front, back, hand, authTime, status, auditMsg, 0) }
}
