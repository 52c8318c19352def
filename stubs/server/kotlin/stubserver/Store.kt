package stubserver

// In-memory state of the stub backend, the seed loader and the small helpers (JSON, money, time)
// the endpoint files share. Every request runs under the lock of the one Store, so the handlers
// read and write plain collections.

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.math.BigDecimal
import java.math.RoundingMode
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** A business error: answered as HTTP 200 with this code and message in the envelope. */
class Biz(val code: Int, msg: String) : RuntimeException(msg)

fun fail(msg: String, code: Int = 1): Nothing = throw Biz(code, msg)

// ---------------------------------------------------------------- JSON

fun obj(vararg p: Pair<String, Any?>): JsonObject = JsonObject().also { o -> p.forEach { o.add(it.first, jv(it.second)) } }

/** Money (BigDecimal) always goes out as a "0.00" string, as the app parses it with toFloat(). */
fun jv(v: Any?): JsonElement = when (v) {
    null -> JsonNull.INSTANCE
    is JsonElement -> v
    is BigDecimal -> JsonPrimitive(money(v))
    is Number -> JsonPrimitive(v)
    is String -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Iterable<*> -> JsonArray().also { a -> v.forEach { a.add(jv(it)) } }
    else -> error("no JSON form for ${v.javaClass}")
}

fun JsonObject.str(k: String): String? = get(k)?.takeUnless { it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else it.toString() }
fun JsonObject.int(k: String): Int? = get(k)?.takeUnless { it.isJsonNull }?.let { runCatching { it.asInt }.getOrNull() }
fun JsonObject.ints(k: String): List<Int> = arr(k).mapNotNull { runCatching { it.asInt }.getOrNull() }
fun JsonObject.arr(k: String): JsonArray = get(k) as? JsonArray ?: JsonArray()
fun JsonObject.o(k: String): JsonObject = get(k) as? JsonObject ?: JsonObject()
fun JsonArray.objs(): List<JsonObject> = mapNotNull { it as? JsonObject }

// ---------------------------------------------------------------- money and time

fun dec(s: String?): BigDecimal = s?.trim()?.toBigDecimalOrNull() ?: BigDecimal.ZERO
fun money(d: BigDecimal): String = d.setScale(2, RoundingMode.HALF_UP).toPlainString()

fun now() = System.currentTimeMillis()
private val FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
private fun ldt(ms: Long) = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDateTime()
private fun ms(t: LocalDateTime) = t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
fun ts(ms: Long): String = FMT.format(ldt(ms))
fun date(ms: Long): String = ts(ms).substring(0, 10)
fun yyyyMM(ms: Long): String = ts(ms).substring(0, 7).replace("-", "")
fun dayStart(ms: Long) = ms(ldt(ms).toLocalDate().atStartOfDay())
fun monthStart(ms: Long) = ms(ldt(ms).toLocalDate().withDayOfMonth(1).atStartOfDay())

/** Seed times: "now", "now-3d", "now+2h", "now-30m", "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd". */
fun seedTime(s: String?): Long {
    if (s.isNullOrBlank()) return now()
    val m = Regex("now(?:([+-])(\\d+)([dhm]))?").matchEntire(s.trim())
    if (m != null) {
        if (m.groupValues[1].isEmpty()) return now()
        val n = m.groupValues[2].toLong() * mapOf("d" to 86_400_000L, "h" to 3_600_000L, "m" to 60_000L)[m.groupValues[3]]!!
        return if (m.groupValues[1] == "+") now() + n else now() - n
    }
    return if (s.length == 10) ms(LocalDate.parse(s).atStartOfDay()) else ms(LocalDateTime.parse(s, FMT))
}

fun md5(s: String): String = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

// ---------------------------------------------------------------- model

class User(val id: Int, val phone: String, var pwd: String, var nickname: String, val inviteCode: String, val referrerId: Int?) {
    var photoUrl: String? = null
    val labels = LinkedHashSet<Int>()
    /** Badge progress fed by actions (avatar, nickname, labels, card) or by the seed (mini-program subtypes). */
    val progress = HashMap<Int, Long>()
    /** "badgeId:level" -> when the level was first seen reached. */
    val badgeTimes = HashMap<String, Long>()
    var haohuoStatus: Int? = null
    var yfgVerified = false
    /** 2: the YFG agreement is signed in the app; null: config's yfengongStatus. */
    var yfengongStatus: Int? = null
    /** YFG has made its contract with the user (the first YFG withdrawal after the authorisation). */
    var yfgSigned = false
    var todayDuration = 0; var historyDuration = 0; var learnCount = 0; var passRate = 0
    var ipVisitNum = 0
    var cert: Cert? = null
    /** idCard to realName that passed the idCard/check step; the submit must match it. */
    var pendingCheck: Pair<String, String>? = null
}

class Cert(val idCard: String, val realName: String, val front: String?, val back: String?, val hand: String?,
           val authTime: Long, var status: Int, var auditMsg: String?, val reviewAt: Long)

class Sms(val code: String, val sentAt: Long) { var tries = 0 }
class Upload(val id: Int, val owner: Int, val bytes: ByteArray, val type: String, val url: String)
class UserWork(val id: Int, val userId: Int, val workId: Int, var status: Int, val time: Long)
class Settlement(val id: Int, val userId: Int, val workId: Int, val workName: String, val amount: BigDecimal, val time: Long, var tradeNo: String? = null)
class Income(val userId: Int, val type: Int, val amount: BigDecimal, val time: Long, val workName: String?)
class Card(val id: Int, val userId: Int, val bankName: String, val bankCard: String, val bankLogo: String, val bankCode: String,
           val province: String, val city: String, var deleted: Boolean = false)
class Coupon(val id: Int, val userId: Int, val name: String, val amount: BigDecimal, val min: BigDecimal, val start: Long, val end: Long, var usedBy: String? = null) {
    /** 100 usable, 200 used, 300 expired. */
    fun status(now: Long) = if (usedBy != null) 200 else if (now > end) 300 else 100
}
class Withdrawal(val tradeNo: String, val userId: Int, var payChannel: Int, var cardId: Int, var bankName: String, var bankCard: String,
                 val settleIds: List<Int>, val couponAmount: BigDecimal, val amount: BigDecimal, val tax: BigDecimal,
                 var status: Int, val createTime: Long) {
    var submitTime = createTime
    var reason: String? = null
    var failNum = 0
}
class Message(val id: Int, val type: Int, val headUrl: String?, val title: String, val subTitle: String, val content: String,
              val activePhotoUrl: String?, val hotArea: String?, val sendTime: Long, val broadcast: Boolean)
class UserMessage(val id: Int, val userId: Int, val messageId: Int, var status: Int)

class Work(val j: JsonObject) {
    val id = j.int("id")!!
    val type get() = j.int("workType")
    val workStatus get() = j.int("workStatus")
    val startMs get() = j.str("startTime")?.let { seedTime(it) }
    val name get() = j.str("workName").orEmpty()
    val price: BigDecimal get() = j.str("viewPrice")?.takeIf { it.isNotBlank() }?.let { dec(it) } ?: dec(j.str("workUnitPrice"))
}

class LabelCat(val id: Int, val name: String, val selectType: Int, val labels: List<Pair<Int, String>>)
class Level(val level: Int, val name: String, val logo: String, val subtype: Int, val cond: Long)
class Badge(val id: Int, val category: String, val levels: List<Level>)
class Bin(val prefix: String, val bankName: String, val bankCode: String, val bankLogo: String)
class Limits(val single: BigDecimal, val day: BigDecimal, val month: BigDecimal)

// ---------------------------------------------------------------- store

class Store(seedText: String, val base: String) {
    private val rnd = SecureRandom()
    private var seq = 1000
    fun nextId() = ++seq

    val users = ArrayList<User>()
    val tokens = HashMap<String, Int>()
    val sms = HashMap<String, Sms>()
    val lastSms = HashMap<String, String>()
    val uploads = LinkedHashMap<Int, Upload>()
    val userWorks = ArrayList<UserWork>()
    val settlements = ArrayList<Settlement>()
    val incomes = ArrayList<Income>()
    val cards = ArrayList<Card>()
    val coupons = ArrayList<Coupon>()
    val withdrawals = ArrayList<Withdrawal>()
    val messages = ArrayList<Message>()
    val userMessages = ArrayList<UserMessage>()

    val cfg: JsonObject
    val labelCats: List<LabelCat>
    val badges: List<Badge>
    val bins: List<Bin>
    val works: List<Work>
    val banners: JsonArray
    val ads: JsonObject

    init {
        val s = absolutise(com.google.gson.JsonParser.parseString(seedText)) as JsonObject
        cfg = s.o("config")
        labelCats = s.arr("labelCategories").objs().map { c ->
            LabelCat(c.int("categId")!!, c.str("categName")!!, c.int("selectType") ?: 1,
                c.arr("labelList").objs().map { it.int("id")!! to it.str("name")!! })
        }
        badges = s.arr("badgeCategories").objs().flatMap { c ->
            c.arr("badges").objs().map { b ->
                val id = b.int("id")!!
                Badge(id, c.str("category")!!, b.arr("levels").objs().map { l ->
                    val lv = l.int("level") ?: 1
                    Level(lv, l.str("name")!!, l.str("logo") ?: "${base}img/badge_${id}_$lv.png", l.int("subtype") ?: id, l.str("conditionValue")?.toLong() ?: 1)
                })
            }
        }
        bins = s.arr("bins").objs().map { Bin(it.str("prefix")!!, it.str("bankName")!!, it.str("bankCode")!!, "${base}img/bank_${it.str("bankCode")}.png") }
        works = s.arr("works").objs().map { Work(normaliseWork(it)) }
        banners = s.arr("banners")
        ads = s.o("ads")
        s.arr("broadcasts").objs().forEach { messages += message(it, true) }
        s.arr("users").objs().forEach { loadUser(it) }
    }

    /** Seed strings "img/..." and "h5/..." become absolute URLs of this server ("img/x" gets ".png"). */
    private fun absolutise(e: JsonElement): JsonElement = when {
        e is JsonObject -> JsonObject().also { o -> e.entrySet().forEach { o.add(it.key, absolutise(it.value)) } }
        e is JsonArray -> JsonArray().also { a -> e.forEach { a.add(absolutise(it)) } }
        e is JsonPrimitive && e.isString && e.asString.startsWith("img/") ->
            JsonPrimitive(base + e.asString + if (e.asString.contains('.')) "" else ".png")
        e is JsonPrimitive && e.isString && e.asString.startsWith("h5/") -> JsonPrimitive(base + e.asString)
        else -> e
    }

    private fun message(m: JsonObject, broadcast: Boolean) = Message(m.int("id") ?: nextId(), m.int("type") ?: 1,
        m.str("headUrl") ?: "${base}img/msg_system.png", m.str("title")!!, m.str("subTitle") ?: "", m.str("content") ?: m.str("subTitle") ?: "",
        m.str("activePhotoUrl"), m.get("hotArea")?.takeUnless { it.isJsonNull }?.toString(), seedTime(m.str("sendTime")), broadcast)

    private fun normaliseWork(w: JsonObject): JsonObject {
        val j = w.deepCopy()
        val id = j.int("id")!!
        fun def(k: String, v: Any?) { if (!j.has(k)) j.add(k, jv(v)) }
        for (k in listOf("startTime", "endTime", "operateTime")) j.str(k)?.let { j.addProperty(k, ts(seedTime(it))) }
        def("workLogo", "${base}img/work_$id.png")
        def("companyLogoUrl", "${base}img/company_${Math.floorMod(j.str("companyName").hashCode(), 1000)}.png")
        def("timeLimit", 1); def("deliver", 1); def("drawLimit", 1)
        def("operateTime", j.str("startTime"))
        def("showEndTime", j.str("endTime")?.substring(0, 10)); def("finishTime", j.str("endTime")?.substring(0, 10))
        def("description", "<p>${j.str("workName")}：请按照任务说明完成工作，提交的成果经企业审核通过后结算。</p>")
        def("labelList", emptyList<String>()); def("clockRequireList", emptyList<Any>())
        j.add("badgeList", jv(j.arr("badgeList").objs().map { chip(1, it.int("id")!!, it.int("necessary") ?: 1) }))
        j.add("receiveRequireList", jv(j.arr("receiveRequireList").objs().map { r ->
            val type = r.int("receiveType") ?: 1
            obj("receiveType" to type, "condition" to r.int("condition"), "receiveList" to r.ints("ids").map { chip(type, it, 1) })
        }))
        return j
    }

    /** A WorkBadgeBean for a badge (receiveType 1) or a label (anything else) of the catalogues. */
    private fun chip(type: Int, id: Int, necessary: Int): JsonObject = if (type == 1) {
        val b = badges.firstOrNull { it.id == id } ?: error("seed: unknown badge $id")
        obj("id" to id, "name" to b.levels[0].name, "necessary" to necessary, "lightLogo" to b.levels[0].logo,
            "darkLogo" to "${base}img/badge_${id}_dark.png")
    } else obj("id" to id, "name" to labelCats.flatMap { it.labels }.first { it.first == id }.second, "necessary" to necessary)

    fun work(id: Int?) = works.firstOrNull { it.id == id }

    // ------------------------------------------------------------ users and sessions

    fun userByPhone(phone: String) = users.firstOrNull { it.phone == phone }
    fun userOf(token: String) = tokens[token]?.let { id -> users.first { it.id == id } }

    fun newToken(u: User): String {
        val t = ByteArray(24).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        tokens[t] = u.id
        return t
    }

    fun smsCode(): String = (100000 + rnd.nextInt(900000)).toString()

    fun newUser(phone: String, pwdMd5: String, referrer: User?): User {
        var code: String
        do { code = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[rnd.nextInt(32)] }.joinToString("") } while (users.any { it.inviteCode == code })
        val u = User(nextId(), phone, pwdMd5.lowercase(), "用户" + phone.takeLast(4), code, referrer?.id)
        users += u
        return u
    }

    /** A message to one user (status 1, unread). */
    fun notify(u: User, title: String, subTitle: String, content: String = subTitle) {
        val m = Message(nextId(), 1, "${base}img/msg_system.png", title, subTitle, content, null, null, now(), false)
        messages += m
        userMessages += UserMessage(nextId(), u.id, m.id, 1)
    }

    /** Broadcast messages reach every user, also those registered later. */
    fun inbox(u: User): List<UserMessage> {
        messages.filter { m -> m.broadcast && userMessages.none { it.userId == u.id && it.messageId == m.id } }
            .forEach { userMessages += UserMessage(nextId(), u.id, it.id, 1) }
        return userMessages.filter { it.userId == u.id }
    }

    fun upload(owner: User, bytes: ByteArray): Upload {
        val type = sniffImage(bytes) ?: fail("请上传图片文件")
        if (bytes.size > 10 * 1024 * 1024) fail("图片不能超过10M")
        val id = nextId()
        return Upload(id, owner.id, bytes, type, "${base}files/$id.${type.substringAfter('/')}").also { uploads[id] = it }
    }

    /** The upload of this user behind a URL this server handed out (a "!watermark" suffix is allowed). */
    fun ownUpload(u: User, url: String?): Upload? = url?.removeSuffix("!watermark")?.let { x -> uploads.values.firstOrNull { it.url == x && it.owner == u.id } }

    fun bin(number: String) = bins.filter { number.startsWith(it.prefix) }.maxByOrNull { it.prefix.length }

    fun addSettlement(u: User, workId: Int, amount: BigDecimal, time: Long): Settlement {
        val st = Settlement(nextId(), u.id, workId, work(workId)?.name ?: "工作$workId", amount, time)
        settlements += st
        incomes += Income(u.id, 1002, amount, time, st.workName)
        return st
    }

    fun tradeNo(at: Long) = "TX" + ts(at).filter { it.isDigit() } + "%04d".format(nextId() % 10000)

    // ------------------------------------------------------------ seed users

    private fun loadUser(j: JsonObject) {
        val u = newUser(j.str("phone")!!, md5(j.str("password")!!), null)
        j.str("nickname")?.let { u.nickname = it }
        u.photoUrl = j.str("photoUrl")
        u.labels += j.ints("labels")
        j.o("progress").entrySet().forEach { u.progress[it.key.toInt()] = it.value.asLong }
        u.haohuoStatus = j.int("haohuoStatus")
        u.yfgVerified = j.get("yfgVerified")?.asBoolean ?: false
        u.yfengongStatus = j.int("yfengongStatus")
        u.todayDuration = j.int("todayDuration") ?: 0; u.historyDuration = j.int("historyDuration") ?: 0
        u.learnCount = j.int("learnCount") ?: 0; u.passRate = j.int("passRate") ?: 0; u.ipVisitNum = j.int("ipVisitNum") ?: 0
        if (u.photoUrl != null) u.progress[100501] = 1
        if (u.labels.isNotEmpty()) u.progress[100401] = 1
        j.get("cert")?.takeIf { it.isJsonObject }?.asJsonObject?.let { c ->
            val t = seedTime(c.str("time"))
            u.cert = Cert(c.str("idCard")!!, c.str("realName")!!, "${base}img/idcard_front.png", "${base}img/idcard_back.png",
                "${base}img/idcard_hand.png", t, c.int("status") ?: 2, c.str("auditMsg"), t)
        }
        j.arr("cards").objs().forEach { c ->
            val n = c.str("bankCard")!!
            val b = bin(n)
            cards += Card(nextId(), u.id, b?.bankName ?: "未知银行", n, b?.bankLogo ?: "${base}img/bank_default.png", b?.bankCode ?: "",
                c.str("province") ?: "", c.str("city") ?: "", c.get("deleted")?.asBoolean ?: false)
            u.progress[100301] = 1
        }
        j.arr("coupons").objs().forEach { c ->
            coupons += Coupon(nextId(), u.id, c.str("name")!!, dec(c.str("amount")), dec(c.str("minUsageLimit")),
                seedTime(c.str("useDateStart")), seedTime(c.str("useDateEnd")), if (c.int("status") == 200) "" else null)
        }
        j.arr("userWorks").objs().forEach { userWorks += UserWork(nextId(), u.id, it.int("workId")!!, it.int("status")!!, seedTime(it.str("time"))) }
        j.arr("settlements").objs().forEach { addSettlement(u, it.int("workId")!!, dec(it.str("amount")), seedTime(it.str("time"))) }
        j.arr("withdrawals").objs().sortedBy { seedTime(it.str("time")) }.forEach { w ->
            val at = seedTime(w.str("time"))
            val card = cards.first { it.userId == u.id && it.bankCard == w.str("bankCard") }
            val sets = w.arr("settlements").objs().map { addSettlement(u, it.int("workId")!!, dec(it.str("amount")), seedTime(it.str("time"))) }
            val amount = sets.sumOf { it.amount }
            val ch = w.int("payChannel")!!
            val tn = tradeNo(at)
            sets.forEach { it.tradeNo = tn }
            withdrawals += Withdrawal(tn, u.id, ch, card.id, card.bankName, card.bankCard, sets.map { it.id }, BigDecimal.ZERO,
                amount, taxFor(u, ch, amount, at), w.int("status")!!, at).also { it.reason = w.str("reason"); it.failNum = w.int("failNum") ?: 0 }
        }
        j.arr("messages").objs().forEach { m ->
            val msg = message(m, false)
            messages += msg
            userMessages += UserMessage(nextId(), u.id, msg.id, if (m.get("read")?.asBoolean == true) 2 else 1)
        }
    }
}

/** Image type from the magic bytes (the part's own Content-Type is not to be trusted). */
fun sniffImage(b: ByteArray): String? = when {
    b.size > 8 && b[0] == 0x89.toByte() && b[1] == 'P'.code.toByte() && b[2] == 'N'.code.toByte() -> "image/png"
    b.size > 3 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() && b[2] == 0xFF.toByte() -> "image/jpeg"
    b.size > 6 && String(b, 0, 4, Charsets.ISO_8859_1) == "GIF8" -> "image/gif"
    b.size > 12 && String(b, 0, 4, Charsets.ISO_8859_1) == "RIFF" && String(b, 8, 4, Charsets.ISO_8859_1) == "WEBP" -> "image/webp"
    else -> null
}
