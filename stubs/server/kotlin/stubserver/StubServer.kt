package stubserver

/*
 * Stub backend: a small working replacement of the server the app reaches through
 * service/DataService.kt (55 POST endpoints, JSON bodies, two multipart uploads, the envelope
 * {code, msg, data}, headers appId and token). The real backend cannot be had, so this one keeps
 * accounts, sessions and every user's data in memory, starts from seed.json and computes each
 * answer from that state (see ../../README.md). It binds 127.0.0.1 only; uploads and placeholder
 * pictures are served back by GET from the same address. Tests start it in-process with
 * StubServer.start() and point EnvUtils.BASE_URL at baseUrl.
 */

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import javax.imageio.ImageIO

class Part(val bytes: ByteArray) {
    val text get() = String(bytes, Charsets.UTF_8)
}

/** One request as the handlers see it; `me` is the logged-in user of an authenticated endpoint. */
class Call(val user: User?, val token: String, val body: JsonObject, val parts: Map<String, Part>) {
    val me: User get() = user ?: fail("登录已失效，请重新登录", 2010)
}

/** auth: 0 public (a valid token personalises), 1 token required, 2 empty token = guest but an unknown one is 2010. */
private class Route(val auth: Int, val fn: Store.(Call) -> Any)

private val ROUTES: Map<String, Route> = mapOf(
    "user/v1/login/register/smscode" to Route(0, Store::registerCode),
    "user/v1/login/register" to Route(0, Store::register),
    "user/v1/login/forget/smscode" to Route(0, Store::resetPwdCode),
    "user/v1/login/forget/setNewPassword" to Route(0, Store::resetPwd),
    "user/v1/login/login" to Route(0, Store::login),
    "user/v1/login/logout" to Route(0, Store::logout),
    "school/v1/wx/my/info" to Route(1, Store::userInfo),
    "school/v1/sys/hall/banner" to Route(0, Store::getTopBanner),
    "school/v1/sys/hall/ads" to Route(0, Store::getAD),
    "user/v1/center/photo/upload" to Route(1, Store::picUpload),
    "billing/v1/wx/wallet/withdraw/channel" to Route(1, Store::withdrawChannelJudge),
    "billing/v1/yfengong/employees/verify" to Route(1, Store::yfgCertificate),
    "user/v1/center/userInfo/auth/edit" to Route(1, Store::userCertificate),
    "user/v1/center/wx/audit/idCard/check" to Route(1, Store::userInfoCertificate),
    "user/v1/center/wx/audit/info/detail" to Route(1, Store::userCertificateResult),
    "billing/v1/wx/wallet/withdraw/preJudge" to Route(1, Store::withdrawJudge),
    "billing/v1/wx/wallet/canWithdraw/config" to Route(1, Store::getWithdrawConfig),
    "billing/v1/wx/wallet/canWithdraw/list" to Route(1, Store::getWithdrawWorkList),
    "billing/v1/wx/wallet/withdraw/channel/usable" to Route(1, Store::checkChannel),
    "user/v1/bankcard/manage/wxBank/list" to Route(1, Store::bankcardList2),
    "billing/v1/wx/wallet/withdrawMonth/list" to Route(1, Store::withdrawMonthRecord),
    "user/v1/bankcard/manage/show/binding/list" to Route(1, Store::bankcardList),
    "user/v1/bankcard/manage/card/info/detail" to Route(1, Store::getBankInfo),
    "user/v1/bankcard/manage/binding/add" to Route(1, Store::bindBankcard),
    "user/v1/bankcard/manage/remove/binding/edit" to Route(1, Store::unbindBankcard),
    "user/v1/userAccount/totalCash/detail" to Route(1, Store::getCashDetail),
    "billing/v1/wx/wallet/withdraw/list" to Route(1, Store::getWithdrawList),
    "user/v1/user/message/new/count" to Route(1, Store::getMessageCount),
    "user/v1/wx/member/labelList" to Route(1, Store::labelList),
    "billing/v1/wx/wallet/cashCoupon/list" to Route(1, Store::withdrawCouponList),
    "user/v1/wx/userCashCoupon/detailList" to Route(1, Store::couponList),
    "core/v1/user/badge/list" to Route(1, Store::getUserBadgeList),
    "core/v1/user/label/list" to Route(1, Store::getUserLabelList),
    "user/v1/wx/member/updateNickname" to Route(1, Store::updateNickName),
    "user/v1/wx/member/updatePhoto" to Route(1, Store::updateAvatar),
    "user/v1/wx/member/updateLabels" to Route(1, Store::updateLabel),
    "user/v1/center/headPhoto/upload" to Route(1, Store::avatarUpload),
    "user/v1/user/message/list" to Route(1, Store::getMessageList),
    "user/v1/user/message/detail" to Route(1, Store::getMessageDetail),
    "user/v1/user/message/getMessageStatus" to Route(1, Store::getMessageStatus),
    "user/v1/user/message/delete" to Route(1, Store::deleteMessage),
    "core/v1/workHall/list" to Route(0, Store::getWorkList),
    "core/v1/workHall/singleWork/detail" to Route(0, Store::getWorkDetail),
    "user/v1/center/badge/list" to Route(1, Store::getBadgeWall),
    "user/v1/center/badge/detail/xcx/show" to Route(1, Store::getBadgeDetail),
    "billing/v1/wx/wallet/input/list" to Route(1, Store::getIncomeList),
    "billing/v1/wx/wallet/withdraw/detail" to Route(1, Store::withdrawRecordDetail),
    "billing/v1/wx/wallet/oneWithdrawSettle/list" to Route(1, Store::withdrawRecordWorkList),
    "billing/v1/wx/wallet/withdraw" to Route(1, Store::withdraw),
    "billing/v1/wx/wallet/withdraw/replaceCard" to Route(1, Store::reWithdraw),
    "core/v1/user/work/draw/detail" to Route(1, Store::getUserWorkDetailHeader),
    "core/v1/user/work/myWork/count" to Route(2, Store::getWorkBenchCount),
    "user/v1/wx/myInvite/detail" to Route(1, Store::getPromotionData),
    "user/v1/wx/myInvite/code" to Route(1, Store::getInviteCode),
    "user/v1/wx/userCashCoupon/cashCouponNum" to Route(1, Store::getRedPacketCount),
)

class StubServer private constructor(private val http: HttpServer, private val pool: ExecutorService) {

    val port: Int get() = http.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/"
    private lateinit var store: Store
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val pictures = HashMap<String, ByteArray>()

    fun stop() {
        http.stop(0)
        pool.shutdownNow()
    }

    /** The last SMS code "sent" to this phone (register or reset), or null. */
    fun sentCode(phone: String): String? = synchronized(store) { store.lastSms[phone] }

    /** Runs [block] on the server's state under its lock: tests set what the seed does not hold (a switch, a status). */
    fun <T> state(block: Store.() -> T): T = synchronized(store) { store.block() }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.trimStart('/')
            if (ex.requestMethod == "GET") serveGet(ex, path) else {
                val env = answer(path, ex)
                if (env.int("code") != 0) println("stub server: POST /$path -> ${env.int("code")} ${env.str("msg")}")
                send(ex, 200, "application/json; charset=utf-8", gson.toJson(env).toByteArray())
            }
        } catch (e: Exception) {
            e.printStackTrace()
            runCatching { send(ex, 500, "text/plain", "stub server error".toByteArray()) }
        } finally {
            ex.close()
        }
    }

    private fun answer(path: String, ex: HttpExchange): JsonObject {
        val route = ROUTES[path] ?: return obj("code" to 404, "msg" to "接口不存在", "data" to null)
        val raw = ex.requestBody.readBytes()
        val token = ex.requestHeaders.getFirst("token")?.trim().orEmpty()
        val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        return synchronized(store) {
            try {
                store.reviewCertificates()
                store.advancePayouts()
                val user = store.userOf(token)
                if (user == null && (route.auth == 1 || (route.auth == 2 && token.isNotEmpty()))) fail("登录已失效，请重新登录", 2010)
                val parts = if (type.startsWith("multipart/", true)) multipart(raw, type) else emptyMap()
                val body = if (parts.isNotEmpty() || raw.isEmpty()) JsonObject() else
                    runCatching { JsonParser.parseString(String(raw, Charsets.UTF_8)) as JsonObject }.getOrElse { fail("请求参数格式错误") }
                obj("code" to 0, "msg" to "success", "data" to route.fn(store, Call(user, token, body, parts)))
            } catch (e: Biz) {
                obj("code" to e.code, "msg" to e.message, "data" to null)
            } catch (e: Exception) {
                e.printStackTrace()
                obj("code" to 500, "msg" to "服务器繁忙，请稍后再试", "data" to null)
            }
        }
    }

    private fun serveGet(ex: HttpExchange, path: String) {
        when {
            path.startsWith("files/") -> {
                val id = path.removePrefix("files/").substringBefore('.').toIntOrNull()
                val up = synchronized(store) { id?.let { store.uploads[it] } }
                if (up == null) send(ex, 404, "text/plain", "not found".toByteArray()) else send(ex, 200, up.type, up.bytes)
            }
            // the promotion code: a QR code of the invite code in its name
            path.startsWith("img/wxacode_") -> send(ex, 200, "image/png", qr(path.removePrefix("img/wxacode_").removeSuffix(".png")))
            path.startsWith("img/") -> send(ex, 200, "image/png", synchronized(pictures) { pictures.getOrPut(path) { png(path.hashCode()) } })
            path.startsWith("h5/") -> send(ex, 200, "text/html; charset=utf-8",
                "<html><head><meta charset=\"utf-8\"></head><body><h3>/$path</h3><p>页面内容由测试服务器提供</p></body></html>".toByteArray())
            else -> send(ex, 404, "text/plain", "not found".toByteArray())
        }
    }

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** Starts on 127.0.0.1:port (0 = a free port) with seed.json from the classpath, the path in -Dstub.seed, or stubs/server/seed.json. */
        fun start(port: Int = 0): StubServer {
            val seed = System.getProperty("stub.seed")?.let { File(it).readText() }
                ?: StubServer::class.java.classLoader.getResource("seed.json")?.readText()
                ?: File("stubs/server/seed.json").takeIf { it.exists() }?.readText()
                ?: error("seed.json not found")
            val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
            val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
            val server = StubServer(http, pool)
            server.store = Store(seed, server.baseUrl)
            http.createContext("/") { server.handle(it) }
            http.executor = pool
            http.start()
            return server
        }
    }
}

/** Splits a multipart body (multipart/mixed as OkHttp sends it, or form-data) by its boundary. */
private fun multipart(raw: ByteArray, type: String): Map<String, Part> {
    val boundary = Regex("boundary=\"?([^\";]+)\"?").find(type)?.groupValues?.get(1) ?: return emptyMap()
    val text = String(raw, Charsets.ISO_8859_1)
    val out = HashMap<String, Part>()
    for (chunk in text.split("--$boundary").drop(1)) {
        if (chunk.startsWith("--")) break
        val head = chunk.removePrefix("\r\n").substringBefore("\r\n\r\n")
        val body = chunk.removePrefix("\r\n").substringAfter("\r\n\r\n", "").removeSuffix("\r\n")
        val disp = head.lines().firstOrNull { it.startsWith("Content-Disposition", true) } ?: continue
        val name = Regex("\\bname=\"([^\"]*)\"").find(disp)?.groupValues?.get(1) ?: continue
        out[name] = Part(body.toByteArray(Charsets.ISO_8859_1))
    }
    return out
}

/** A PNG of a QR code that encodes [text]. */
private fun qr(text: String): ByteArray {
    val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
    val image = BufferedImage(m.width, m.height, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until m.width) for (y in 0 until m.height) image.setRGB(x, y, if (m[x, y]) 0 else 0xFFFFFF)
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}

/** A plain 96x96 PNG in a colour taken from the seed: every picture URL the server hands out resolves. */
private fun png(seed: Int): ByteArray {
    val size = 96
    val rgb = byteArrayOf((seed shr 16).toByte(), (seed shr 8).toByte(), seed.toByte()).map { (it.toInt() and 0x7F) + 0x60 }
    val rows = ByteArrayOutputStream()
    DeflaterOutputStream(rows).use { z -> repeat(size) { z.write(0); repeat(size) { rgb.forEach { c -> z.write(c) } } } }
    val out = ByteArrayOutputStream()
    val d = DataOutputStream(out)
    fun chunk(kind: String, data: ByteArray) {
        d.writeInt(data.size)
        val kb = kind.toByteArray(Charsets.US_ASCII)
        d.write(kb); d.write(data)
        d.writeInt(CRC32().apply { update(kb); update(data) }.value.toInt())
    }
    d.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
    chunk("IHDR", ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(size); writeInt(size); write(byteArrayOf(8, 2, 0, 0, 0)) } }.toByteArray())
    chunk("IDAT", rows.toByteArray())
    chunk("IEND", ByteArray(0))
    return out.toByteArray()
}
