package stubserver

// Account, profile, labels, certification, messages, coupons and promotion endpoints.

import java.time.LocalDate
import java.time.format.DateTimeFormatter

private val PHONE = Regex("^1\\d{10}$")
private val NAME = Regex("^[\\u4e00-\\u9fa5·]{2,20}$")

// ---------------------------------------------------------------- A: SMS codes, register, login

private fun Store.sendCode(c: Call, purpose: String): Any {
    val phone = c.body.str("userNo")?.trim().orEmpty()
    if (!PHONE.matches(phone)) fail("请输入正确的手机号")
    val exists = userByPhone(phone) != null
    if (purpose == "register" && exists) fail("该手机号已注册")
    if (purpose == "forget" && !exists) fail("该手机号未注册")
    val old = sms["$purpose:$phone"]
    if (old != null && now() - old.sentAt < 60_000) fail("验证码发送过于频繁，请稍后再试")
    val code = smsCode()
    sms["$purpose:$phone"] = Sms(code, now())
    lastSms[phone] = code
    println("SMS code for $phone: $code")
    return obj()
}

fun Store.registerCode(c: Call) = sendCode(c, "register")
fun Store.resetPwdCode(c: Call) = sendCode(c, "forget")

/** Checks the passwords and the code of this purpose, consumes the code, returns the md5 password. */
private fun Store.checkCode(c: Call, purpose: String, phone: String): String {
    val pwd = c.body.str("password").orEmpty().lowercase()
    if (!Regex("^[0-9a-f]{32}$").matches(pwd)) fail("请输入密码")
    if (pwd != c.body.str("passwordConfirm").orEmpty().lowercase()) fail("两次密码输入不一致")
    val key = "$purpose:$phone"
    val s = sms[key] ?: fail("请先获取验证码")
    if (now() - s.sentAt > 5 * 60_000) { sms.remove(key); fail("验证码已过期，请重新获取") }
    if (s.code != c.body.str("smsCode")?.trim()) {
        if (++s.tries >= 5) sms.remove(key)
        fail("验证码错误")
    }
    sms.remove(key)
    return pwd
}

fun Store.register(c: Call): Any {
    val phone = c.body.str("userNo")?.trim().orEmpty()
    if (!PHONE.matches(phone)) fail("请输入正确的手机号")
    if (userByPhone(phone) != null) fail("该手机号已注册")
    if (c.body.int("agreement") != 1) fail("请同意相关协议")
    val pwd = checkCode(c, "register", phone)
    val referrer = c.body.str("recommender")?.trim()?.takeIf { it.isNotEmpty() }?.let { r -> users.firstOrNull { it.inviteCode.equals(r, true) } }
    return obj("token" to newToken(newUser(phone, pwd, referrer)))
}

fun Store.resetPwd(c: Call): Any {
    val u = userByPhone(c.body.str("userNo")?.trim().orEmpty()) ?: fail("该手机号未注册")
    u.pwd = checkCode(c, "forget", u.phone)
    tokens.values.removeIf { it == u.id }
    return obj()
}

fun Store.login(c: Call): Any {
    val u = userByPhone(c.body.str("userNo")?.trim().orEmpty())
    if (u == null || !u.pwd.equals(c.body.str("password")?.trim(), true)) fail("手机号或密码错误")
    return obj("token" to newToken(u))
}

fun Store.logout(c: Call): Any {
    tokens.remove(c.token)
    return obj()
}

// ---------------------------------------------------------------- B: profile and labels

private fun sexOf(idCard: String) = if ((idCard[16] - '0') % 2 == 1) 1 else 2

fun Store.userInfo(c: Call): Any {
    val u = c.me
    val ok = u.cert?.takeIf { it.status == 2 }
    val withdrawn = withdrawals.filter { it.userId == u.id && it.status !in FAILED }.sumOf { it.amount }
    return obj("photoUrl" to u.photoUrl, "nickname" to u.nickname, "realName" to ok?.realName, "phone" to u.phone,
        "amount" to withdrawn, "auditStatus" to (u.cert?.status ?: 0), "auditSex" to (ok?.let { sexOf(it.idCard) } ?: 0),
        "haohuoStatus" to u.haohuoStatus, "todayDuration" to u.todayDuration, "historyDuration" to u.historyDuration,
        "learnCount" to u.learnCount, "passRate" to u.passRate)
}

fun Store.updateNickName(c: Call): Any {
    val name = c.body.str("nickname")?.trim().orEmpty()
    if (name.length !in 1..16) fail("昵称长度为1-16个字符")
    c.me.nickname = name
    c.me.progress[100601] = 1
    return obj()
}

fun Store.avatarUpload(c: Call): Any {
    val part = c.parts["headPhoto"] ?: fail("请选择头像图片")
    return obj("headPhotoUrl" to upload(c.me, part.bytes).url)
}

fun Store.updateAvatar(c: Call): Any {
    val up = ownUpload(c.me, c.body.str("photoUrl")) ?: fail("头像地址无效")
    c.me.photoUrl = up.url
    c.me.progress[100501] = 1
    return obj()
}

fun Store.labelList(c: Call): Any = obj("labelCategList" to labelCats.map { cat ->
    obj("categId" to cat.id, "categName" to cat.name, "selectType" to cat.selectType,
        "labelList" to cat.labels.map { obj("id" to it.first, "name" to it.second, "isSelect" to if (it.first in c.me.labels) 1 else 2) })
})

fun Store.updateLabel(c: Call): Any {
    val chosen = LinkedHashSet<Int>()
    for (g in c.body.arr("labelCategIds").objs()) {
        val cat = labelCats.firstOrNull { it.id == g.int("labelCategId") } ?: fail("标签选择有误")
        val ids = g.ints("labelIds")
        if (ids.any { id -> cat.labels.none { it.first == id } } || (cat.selectType != 2 && ids.size > 1)) fail("标签选择有误")
        chosen += ids
    }
    c.me.labels.clear()
    c.me.labels += chosen
    if (chosen.isNotEmpty()) c.me.progress[100401] = 1
    return obj()
}

fun Store.getUserLabelList(c: Call): Any = obj("userLabelList" to c.me.labels.toList())

// ---------------------------------------------------------------- E: certification and YFG check

private fun idValid(id: String): Boolean {
    if (!Regex("^\\d{17}[\\dX]$").matches(id)) return false
    val birth = runCatching { LocalDate.parse(id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE) }.getOrNull() ?: return false
    if (birth.isAfter(LocalDate.now()) || birth.year < 1900) return false
    val w = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
    return "10X98765432"[(0 until 17).sumOf { (id[it] - '0') * w[it] } % 11] == id[17]
}

/** Validates name and ID for the caller and returns them normalised. */
private fun Store.checkIdentity(c: Call): Pair<String, String> {
    val id = c.body.str("idCard")?.trim()?.uppercase().orEmpty()
    val name = c.body.str("realName")?.trim().orEmpty()
    when (c.me.cert?.status) { 1 -> fail("实名认证审核中"); 2 -> fail("您已完成实名认证") }
    if (!NAME.matches(name)) fail("姓名格式不正确")
    if (!idValid(id)) fail("身份证号格式不正确")
    if (users.any { it.id != c.me.id && it.cert?.idCard == id && it.cert?.status in setOf(1, 2) }) fail("该身份证已被其他账号认证")
    return id to name
}

fun Store.userInfoCertificate(c: Call): Any {
    c.me.pendingCheck = checkIdentity(c)
    return obj()
}

fun Store.picUpload(c: Call): Any {
    val part = c.parts["idCardImage"] ?: fail("请选择身份证照片")
    if (c.parts["imgId"]?.text?.trim() !in setOf("1", "2", "3")) fail("照片类型有误")
    return obj("idCardImageUrl" to upload(c.me, part.bytes).url)
}

fun Store.userCertificate(c: Call): Any {
    val idn = checkIdentity(c)
    if (c.me.pendingCheck != idn) fail("请先完成身份信息校验")
    val pics = listOf("idCardImageFront", "idCardImageBack", "idCardImageHand").map { ownUpload(c.me, c.body.str(it)) ?: fail("请上传身份证照片") }
    c.me.cert = Cert(idn.first, idn.second, pics[0].url, pics[1].url, pics[2].url, now(), 1, null,
        now() + 1000L * (cfg.int("reviewSeconds") ?: 5))
    c.me.pendingCheck = null
    notify(c.me, "实名认证已提交", "您的实名认证资料已提交，请耐心等待审核")
    return obj()
}

fun Store.userCertificateResult(c: Call): Any {
    val r = c.me.cert ?: return obj("auditStatus" to 0)
    return obj("auditStatus" to r.status, "auditMsg" to r.auditMsg, "authTime" to ts(r.authTime), "sex" to sexOf(r.idCard),
        "photoUrl" to r.front, "realName" to r.realName, "idCard" to r.idCard.take(6) + "********" + r.idCard.takeLast(4))
}

/** The review ends when its time has come: under 16 (by the birth date in the ID) is refused. */
fun Store.reviewCertificates() {
    for (u in users) {
        val r = u.cert?.takeIf { it.status == 1 && now() >= it.reviewAt } ?: continue
        val birth = LocalDate.parse(r.idCard.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE)
        if (birth.plusYears(16).isAfter(LocalDate.now())) {
            r.status = 3
            r.auditMsg = "未满16周岁，无法完成实名认证"
            notify(u, "实名认证未通过", "未满16周岁，无法完成实名认证")
        } else {
            r.status = 2
            notify(u, "实名认证已通过", "恭喜您完成实名认证，获得“实名认证”徽章")
        }
    }
}

fun Store.yfgCertificate(c: Call): Any {
    val u = c.me
    val msg = when {
        u.cert?.status != 2 -> "请先完成实名认证"
        ownUpload(u, c.body.str("idCardFace")) == null || ownUpload(u, c.body.str("idCardBack")) == null -> "请上传身份证正反面照片"
        else -> null
    }
    if (msg == null) u.yfgVerified = true
    return obj("verified" to (msg == null), "message" to (msg ?: "认证成功"))
}

// ---------------------------------------------------------------- F: messages

private fun Store.copyOf(c: Call): UserMessage? = inbox(c.me).firstOrNull { it.messageId == c.body.int("messageId") }

fun Store.getMessageCount(c: Call): Any = inbox(c.me).count { it.status == 1 }

fun Store.getMessageList(c: Call): Any = obj("messageList" to inbox(c.me).filter { it.status != 4 }
    .map { um -> um to messages.first { it.id == um.messageId } }.sortedByDescending { it.second.sendTime }
    .map { (um, m) ->
        obj("id" to um.id, "messageInstationId" to m.id, "status" to um.status, "headUrl" to m.headUrl, "title" to m.title,
            "subTitle" to m.subTitle, "sendTime" to ts(m.sendTime))
    })

fun Store.getMessageStatus(c: Call): Any = obj("status" to (copyOf(c)?.status ?: 4))

fun Store.getMessageDetail(c: Call): Any {
    val um = copyOf(c)?.takeIf { it.status != 4 } ?: fail("消息不存在")
    um.status = 2
    val m = messages.first { it.id == um.messageId }
    return obj("id" to m.id, "type" to m.type, "headUrl" to m.headUrl, "title" to m.title, "subTitle" to m.subTitle,
        "content" to m.content, "activePhotoUrl" to m.activePhotoUrl, "hotArea" to m.hotArea)
}

fun Store.deleteMessage(c: Call): Any {
    val um = inbox(c.me).firstOrNull { it.id == c.body.int("userMessageId") && it.status != 4 } ?: fail("消息不存在")
    um.status = 4
    return obj()
}

// ---------------------------------------------------------------- I: coupons

fun Store.couponJson(k: Coupon, extra: Map<String, Any?> = emptyMap()) = obj("id" to k.id, "status" to k.status(now()), "name" to k.name,
    "amount" to k.amount, "minUsageLimit" to k.min, "useDateStart" to date(k.start), "useDateEnd" to date(k.end)).also { o ->
    extra.forEach { o.add(it.key, jv(it.value)) }
}

fun Store.couponList(c: Call): Any = obj("detailList" to coupons.filter { it.userId == c.me.id }
    .sortedWith(compareBy<Coupon> { it.status(now()) }.thenBy { it.end }).map { couponJson(it) })

fun Store.getRedPacketCount(c: Call): Any = obj("cashCouponNum" to coupons.count { it.userId == c.me.id && it.status(now()) == 100 })

// ---------------------------------------------------------------- J: promotion

fun Store.getPromotionData(c: Call): Any {
    val invited = users.filter { it.referrerId == c.me.id }
    return obj("localWxacodeUrl" to "${base}img/wxacode_${c.me.inviteCode}.png", "ipVisitNum" to c.me.ipVisitNum,
        "registerSucceedNum" to invited.size, "realNameSucceedNum" to invited.count { it.cert?.status == 2 }, "inviteCode" to c.me.inviteCode)
}

fun Store.getInviteCode(c: Call): Any = obj("inviteCode" to c.me.inviteCode)
