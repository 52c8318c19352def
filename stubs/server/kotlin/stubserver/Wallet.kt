/*
 * Serves the wallet side of the stub backend: binding and unbinding bank cards, per-channel
 * withdrawal limits and tax, submitting and resubmitting withdrawals, and withdrawal and income
 * listings. Each endpoint is a Store extension that takes a Call and either returns a JSON object
 * or fails with a message. Settlements whose tradeNo is null are what a user can withdraw.
 * withdraw stamps the chosen settlements, and any coupon, with a new trade number and records a
 * Withdrawal with status 0. advancePayouts moves a record to 100 once payoutSeconds[0] has passed
 * since submission. Once payoutSeconds[1] has passed, it moves the record to 200, or to 302 when
 * the card ends in failCardSuffix. On 302 outside channel 4000, it also frees the settlements and
 * coupon and adds a refund income. Limits and tax sum every withdrawal of the day or month that is
 * not in FAILED, so their results shift as statuses change.
 */
package stubserver

// Bank card and wallet / withdrawal endpoints, limits, tax and the payout progression.

import com.google.gson.JsonObject
import java.math.BigDecimal
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** Withdrawal statuses (also sent as clientStatusShow): failed or closed, and still under way. */
val FAILED = setOf(300, 302, 400)
private val UNDER_WAY = setOf(0, 100, 101, 102, 301)

// ---------------------------------------------------------------- G: bank cards

private fun mask(n: String) = "**** **** **** " + n.takeLast(4)

private fun cardJson(k: Card) = obj("id" to k.id, "bankName" to k.bankName, "bankCard" to mask(k.bankCard), "bankLogo" to k.bankLogo,
    "bankCode" to k.bankCode, "province" to k.province, "city" to k.city)

private fun Store.myCards(u: User) = cards.filter { it.userId == u.id && !it.deleted }

private fun cardNumber(c: Call): String {
    val n = c.body.str("bankCard").orEmpty().replace(" ", "")
    if (!Regex("^\\d{12,19}$").matches(n)) fail("银行卡号格式不正确")
    return n
}

fun Store.getBankInfo(c: Call): Any {
    val n = cardNumber(c)
    if (myCards(c.me).any { it.bankCard == n }) fail("该银行卡已绑定")
    val b = bin(n)
    return obj("id" to null, "bankName" to (b?.bankName ?: ""), "bankCard" to n, "bankLogo" to (b?.bankLogo ?: ""),
        "bankCode" to (b?.bankCode ?: ""), "province" to "", "city" to "")
}

fun Store.bindBankcard(c: Call): Any {
    val u = c.me
    if (u.cert?.status != 2) fail("请先完成实名认证")
    val n = cardNumber(c)
    if (cards.any { it.bankCard == n && !it.deleted }) fail("该银行卡已绑定")
    if (myCards(u).size >= 5) fail("最多绑定5张银行卡")
    val b = bin(n)
    val name = c.body.str("bankName")?.trim()?.takeIf { it.isNotEmpty() } ?: b?.bankName ?: "未知银行"
    val logo = c.body.str("bankLogo")?.takeIf { it.isNotBlank() } ?: b?.bankLogo ?: "${base}img/bank_default.png"
    val code = c.body.str("bankCode")?.takeIf { it.isNotBlank() } ?: b?.bankCode ?: ""
    cards += Card(nextId(), u.id, name, n, logo, code, c.body.str("province").orEmpty(), c.body.str("city").orEmpty())
    u.progress[100301] = 1
    notify(u, "银行卡绑定成功", "您已成功绑定${name}(尾号${n.takeLast(4)})")
    return obj()
}

fun Store.bankcardList(c: Call): Any = obj("bankcardList" to myCards(c.me).map { cardJson(it) })

fun Store.unbindBankcard(c: Call): Any {
    val k = myCards(c.me).firstOrNull { it.id == c.body.int("id") } ?: fail("银行卡不存在")
    if (withdrawals.any { it.cardId == k.id && it.status in UNDER_WAY }) fail("该银行卡有进行中的提现，暂不能解绑")
    k.deleted = true
    notify(c.me, "银行卡已解绑", "您已解绑${k.bankName}(尾号${k.bankCard.takeLast(4)})")
    return obj()
}

/** "上次提现信息": the caller's cards, the one of the latest withdrawal first. */
fun Store.bankcardList2(c: Call): Any {
    val last = withdrawals.filter { it.userId == c.me.id }.maxByOrNull { it.submitTime }?.cardId
    return obj("list" to myCards(c.me).sortedBy { if (it.id == last) 0 else 1 }.map { cardJson(it) })
}

// ---------------------------------------------------------------- limits and tax

/** Limits of a pay channel; 4010 (YFG) has the yfengong limits. Null for an unknown channel. */
fun Store.limits(ch: Int?): Limits? = cfg.o("channels").get(ch.toString())?.asJsonObject?.let {
    Limits(dec(it.str("single")), dec(it.str("day")), dec(it.str("month")))
}

private fun limitsJson(l: Limits) = obj("channelStatus" to 1, "singleAmout" to l.single, "dayAmout" to l.day, "monthAmout" to l.month)

private fun limitText(l: Limits) = "单笔不超过${money(l.single)}，单日不超过${money(l.day)}，单月不超过${money(l.month)}，您已超额，请调整选择"

/** Amount of the user's withdrawals that did not fail, since a time, on one channel or (null) all. */
fun Store.withdrawn(u: User, ch: Int?, from: Long, to: Long = Long.MAX_VALUE) = withdrawals
    .filter { it.userId == u.id && it.status !in FAILED && it.createTime in from until to && (ch == null || it.payChannel == ch) }.sumOf { it.amount }

/** What one more withdrawal on this channel may still amount to: single, day and month limits. */
private fun Store.remaining(u: User, ch: Int): BigDecimal {
    val l = limits(ch) ?: return BigDecimal.ZERO
    val t = now()
    return minOf(l.single, l.day - withdrawn(u, ch, dayStart(t)), l.month - withdrawn(u, ch, monthStart(t))).max(BigDecimal.ZERO)
}

/** Personal income tax on a month's cumulative amount, as the app estimates it for channel 1000. */
private fun pit(x: BigDecimal): BigDecimal {
    val v = x.toDouble()
    return BigDecimal.valueOf(when {
        v > 62500 -> v * 0.8 * 0.4 - 7000
        v > 25000 -> v * 0.8 * 0.3 - 2000
        v > 4000 -> v * 0.8 * 0.2
        v > 800 -> (v - 800) * 0.2
        else -> 0.0
    })
}

/** 1000: marginal income tax on the month's total unless tax-free; 4000: 0.7% of the month once it passes 30000. */
fun Store.taxFor(u: User, ch: Int, amount: BigDecimal, at: Long): BigDecimal {
    val from = monthStart(at)
    return when (ch) {
        1000 -> if (cfg.int("withdrawTaxFree") == 1) BigDecimal.ZERO else {
            val before = withdrawn(u, null, from, at + 1)
            pit(before + amount) - pit(before)
        }
        4000 -> {
            val cum = withdrawn(u, 4000, from, at + 1) + amount
            if (cum <= BigDecimal(30000)) BigDecimal.ZERO else (cum * BigDecimal("0.007") -
                withdrawals.filter { it.userId == u.id && it.payChannel == 4000 && it.status !in FAILED && it.createTime in from..at }.sumOf { it.tax })
        }
        else -> BigDecimal.ZERO
    }.max(BigDecimal.ZERO).setScale(2, java.math.RoundingMode.HALF_UP)
}

// ---------------------------------------------------------------- H: wallet

fun Store.withdrawJudge(c: Call): Any = obj("allClose" to (cfg.int("allClose") ?: 2), "haohuoPopup" to if (c.me.haohuoStatus == 3) 2 else 1)

fun Store.withdrawChannelJudge(c: Call): Any = obj("channelType" to cfg.int("channelType"), "haohuoPopup" to if (c.me.haohuoStatus == 3) 2 else 1,
    "haohuoStatus" to c.me.haohuoStatus, "haohuoMsg" to when (c.me.haohuoStatus) { 1 -> "个体工商户申请中"; 2 -> "个体工商户申请失败"; 3 -> "已开通个体工商户"; else -> "未开通个体工商户" })

/** The user's own YFG status (from the seed, or 2 once agreed), else config's yfengongStatus. */
private fun Store.yfgStatus(u: User) = u.yfengongStatus ?: cfg.int("yfengongStatus")

fun Store.checkChannel(c: Call): Any {
    val ch = c.body.int("payChannel")
    val ok = limits(ch) != null && (ch != 4000 || c.me.haohuoStatus == 3) && (ch != 4010 || yfgStatus(c.me) == 2)
    return obj("payChannel" to if (ok) ch else -1)
}

fun Store.getWithdrawConfig(c: Call): Any {
    val ch = c.body.int("payChannel")
    val l = limits(ch) ?: fail("提现渠道无效")
    return obj("config" to limitsJson(l), "canWithdraw" to remaining(c.me, ch!!), "withdrawTaxFree" to cfg.int("withdrawTaxFree"),
        "totalWithdraw" to withdrawn(c.me, null, monthStart(now())), "canWithdrawMonth" to yyyyMM(now()),
        "yfengongStatus" to yfgStatus(c.me), "yfengongWhitelist" to cfg.int("yfengongWhitelist"),
        "yfengongConfig" to limits(4010)?.let { limitsJson(it) }, "yfengongCanWithdraw" to remaining(c.me, 4010))
}

private fun Store.available(u: User) = settlements.filter { it.userId == u.id && it.tradeNo == null }.sortedByDescending { it.time }

private fun settleJson(s: Settlement) = obj("id" to s.id, "workId" to s.workId, "amount" to s.amount, "workName" to s.workName, "createTime" to ts(s.time))

fun Store.getWithdrawWorkList(c: Call): Any = obj("list" to available(c.me).map { settleJson(it) })

fun Store.getCashDetail(c: Call): Any = obj("amount" to available(c.me).sumOf { it.amount })

private fun Store.selected(c: Call): List<Settlement> {
    val ids = c.body.ints("userWorkSettleIds")
    val mine = available(c.me).filter { it.id in ids }
    if (mine.size != ids.toSet().size) fail("所选结算不可提现，请刷新后重试")
    return mine
}

fun Store.withdrawCouponList(c: Call): Any {
    val sum = selected(c).sumOf { it.amount }
    val ch = c.body.int("payChannel")
    val l = limits(ch) ?: fail("提现渠道无效")
    val t = now()
    val list = coupons.filter { it.userId == c.me.id && it.status(t) == 100 }.sortedBy { it.end }.map { k ->
        val total = sum + k.amount
        val out = when {
            total > l.single -> 3
            total > l.day - withdrawn(c.me, ch, dayStart(t)) -> 2
            total > l.month - withdrawn(c.me, ch, monthStart(t)) -> 1
            else -> null
        }
        k to (if (sum.signum() > 0 && sum >= k.min && out == null) 1 else 0) to out
    }
    return obj("canUserNum" to list.count { it.first.second == 1 },
        "cashCouponList" to list.map { (p, out) -> couponJson(p.first, mapOf("canUser" to p.second, "outRange" to out)) })
}

/** YFG pays through its own system: a withdrawal on 4010 is still being submitted (3). */
private fun Store.withdrawResp(w: Withdrawal) = obj("status" to if (w.payChannel == 4010) 3 else 1, "failNum" to null, "yfengongAuthStatus" to null, "withdrawTax" to w.tax,
    "tradeAmount" to w.amount, "tradeCashCoupon" to w.couponAmount, "applicationTime" to ts(w.submitTime), "bankCard" to w.bankCard,
    "bankName" to w.bankName, "tradeNo" to w.tradeNo)

/** Over a channel's limits: 52 when what is left of its monthly limit is less than the amount, else the limit text. */
private fun Store.overLimit(u: User, ch: Int, amount: BigDecimal): JsonObject =
    if (amount > limits(ch)!!.month - withdrawn(u, ch, monthStart(now()))) obj("status" to 52) else fail(limitText(limits(ch)!!))

/** 2: earlier payouts to this card number failed (failNum, how many); 51: channel 4000 is out of service (config haohuoClose). */
private fun Store.refused(u: User, ch: Int?, card: Card): JsonObject? {
    val failed = withdrawals.count { it.userId == u.id && it.bankCard == card.bankCard && it.status == 302 }
    return if (failed > 0) obj("status" to 2, "failNum" to failed.toString())
    else if (ch == 4000 && (cfg.int("haohuoClose") ?: 2) != 2) obj("status" to 51) else null
}

/** The YFG steps before a 4010 payout: the authorisation (1), the contract, refused from 60 (2) or made now (3: submit again), YFG's card check (4). */
private fun Store.yfgStep(u: User, card: Card): JsonObject? {
    val birth = u.cert?.idCard?.let { LocalDate.parse(it.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE) }
    return when {
        !u.yfgVerified -> obj("status" to null, "yfengongAuthStatus" to 1)
        !u.yfgSigned && birth != null && !birth.plusYears(60).isAfter(LocalDate.now()) ->
            obj("status" to null, "yfengongAuthStatus" to 2, "yfengongSignMsg" to "年满60周岁，无法签订易分工自由职业者协议")
        !u.yfgSigned -> obj("status" to null, "yfengongAuthStatus" to 3).also { u.yfgSigned = true }
        card.bankCard.endsWith(cfg.str("failCardSuffix") ?: "0000") -> obj("status" to 4, "yfengongWithdrawMsg" to "易分工打款失败：银行卡信息有误，请更换银行卡")
        else -> null
    }
}

fun Store.withdraw(c: Call): Any {
    val u = c.me
    if ((cfg.int("allClose") ?: 2) != 2) return obj("status" to 50)
    val ch = c.body.int("payChannel")
    limits(ch) ?: fail("提现渠道无效")
    if (u.cert?.status != 2) fail("请先完成实名认证")
    val sets = selected(c)
    if (sets.isEmpty()) fail("请选择要提现的结算")
    val card = myCards(u).firstOrNull { it.id == c.body.int("userBankcardId") } ?: fail("请选择银行卡")
    val t = now()
    val coupon = c.body.int("cashCouponId")?.let { id ->
        coupons.firstOrNull { it.id == id && it.userId == u.id && it.status(t) == 100 && sets.sumOf { s -> s.amount } >= it.min } ?: fail("红包不可用")
    }
    val couponAmount = coupon?.amount ?: BigDecimal.ZERO
    val amount = sets.sumOf { it.amount } + couponAmount
    refused(u, ch, card)?.let { return it }
    var route = ch!!
    if (ch == 4010 || amount > remaining(u, ch)) {
        if (ch != 4010 && (ch != 4000 || cfg.int("yfengongWhitelist") != 1)) return overLimit(u, ch, amount)
        if (amount > remaining(u, 4010)) return overLimit(u, 4010, amount)
        // the app sends this only once the user has agreed in its YFG agreement dialog
        u.yfengongStatus = 2
        yfgStep(u, card)?.let { return it }
        route = 4010
    }
    val tn = tradeNo(t)
    val w = Withdrawal(tn, u.id, route, card.id, card.bankName, card.bankCard, sets.map { it.id }, couponAmount,
        amount, taxFor(u, route, amount, t), 0, t)
    withdrawals += w
    sets.forEach { it.tradeNo = tn }
    coupon?.usedBy = tn
    notify(u, "提现申请已提交", "您申请提现${money(amount)}元，请留意到账通知")
    return withdrawResp(w)
}

fun Store.reWithdraw(c: Call): Any {
    val u = c.me
    if ((cfg.int("allClose") ?: 2) != 2) return obj("status" to 50)
    val w = withdrawals.firstOrNull { it.tradeNo == c.body.str("tradeNo") && it.userId == u.id } ?: fail("提现记录不存在")
    if (w.status !in setOf(300, 302) || w.payChannel != 4000) fail("该提现记录不可重新提现")
    val card = myCards(u).firstOrNull { it.id == c.body.int("userBankcardId") } ?: fail("请选择银行卡")
    val ch = c.body.int("payChannel")?.takeIf { limits(it) != null } ?: w.payChannel
    refused(u, ch, card)?.let { return it }
    if (w.amount > remaining(u, ch)) return overLimit(u, ch, w.amount)
    // as in withdraw: the YFG channel's steps come first
    if (ch == 4010) yfgStep(u, card)?.let { return it }
    w.payChannel = ch
    w.cardId = card.id; w.bankName = card.bankName; w.bankCard = card.bankCard
    w.failNum++; w.status = 301; w.reason = null; w.submitTime = now()
    notify(u, "重新提现已提交", "提现单${w.tradeNo}已更换银行卡重新提交")
    return withdrawResp(w).also { it.addProperty("failNum", w.failNum.toString()) }
}

/** Payout progression, evaluated on each request: 0 -> 100 -> 200, or 302 for cards ending in the failing suffix. */
fun Store.advancePayouts() {
    val delays = cfg.ints("payoutSeconds").ifEmpty { listOf(3, 20) }.map { it * 1000L }
    val failSuffix = cfg.str("failCardSuffix") ?: "0000"
    val t = now()
    for (w in withdrawals) {
        if (w.status == 0 && t - w.submitTime >= delays[0]) w.status = 100
        if (w.status !in setOf(100, 301) || t - w.submitTime < delays[1]) continue
        val u = users.first { it.id == w.userId }
        if (w.bankCard.endsWith(failSuffix)) {
            w.status = 302
            w.reason = "银行卡信息有误，请更换银行卡后重新提现"
            if (w.payChannel != 4000) {
                settlements.filter { it.tradeNo == w.tradeNo }.forEach { it.tradeNo = null }
                coupons.filter { it.usedBy == w.tradeNo }.forEach { it.usedBy = null }
                incomes += Income(u.id, 1003, w.amount - w.couponAmount, t, "提现退款")
            }
            notify(u, "提现失败", "提现单${w.tradeNo}打款失败：${w.reason}")
        } else {
            w.status = 200
            notify(u, "提现已到账", "您提现的${money(w.amount - w.tax)}元已到账，请查收")
        }
    }
}

fun Store.getIncomeList(c: Call): Any {
    val all = incomes.filter { it.userId == c.me.id }.sortedByDescending { it.time }
    val size = (c.body.int("pageSize") ?: 20).coerceAtLeast(1)
    return obj("total" to all.size, "list" to all.drop((c.body.int("pageNum") ?: 0).coerceAtLeast(0) * size).take(size).map {
        obj("tradeAmount" to it.amount, "createTime" to ts(it.time), "tradeType" to it.type, "taxSupplement" to null,
            "withdrawSettleNum" to null, "workName" to it.workName)
    })
}

private fun Store.myWithdrawals(c: Call) = withdrawals.filter { it.userId == c.me.id && (c.body.int("payChannel") == null || it.payChannel == c.body.int("payChannel")) }

fun Store.getWithdrawList(c: Call): Any {
    val months = myWithdrawals(c).groupBy { yyyyMM(it.createTime) }.toSortedMap(reverseOrder())
    val size = (c.body.int("pageSize") ?: 20).coerceAtLeast(1)
    return obj("total" to months.size, "list" to months.entries.drop((c.body.int("pageNum") ?: 0).coerceAtLeast(0) * size).take(size).map { (m, ws) ->
        obj("withdrawMonth" to m, "totalWithdraw" to ws.filter { it.status !in FAILED }.sumOf { it.amount })
    })
}

fun Store.withdrawMonthRecord(c: Call): Any {
    val m = c.body.str("dateTime").orEmpty().replace("-", "")
    if (!Regex("^\\d{6}$").matches(m)) fail("日期格式不正确")
    val ws = myWithdrawals(c).filter { yyyyMM(it.createTime) == m }.sortedByDescending { it.createTime }
    val ok = ws.filter { it.status !in FAILED }
    return obj("totalWithdraw" to ok.sumOf { it.amount }, "totalTax" to ok.sumOf { it.tax }, "list" to ws.map {
        obj("tradeNo" to it.tradeNo, "tradeAmount" to it.amount, "clientStatusShow" to it.status, "withdrawTax" to it.tax,
            "withdrawSettleNum" to it.settleIds.size, "createTime" to ts(it.createTime))
    })
}

private fun Store.trade(c: Call) = withdrawals.firstOrNull { it.tradeNo == c.body.str("tradeNo") && it.userId == c.me.id } ?: fail("提现记录不存在")

fun Store.withdrawRecordDetail(c: Call): Any {
    val w = trade(c)
    return obj("status" to w.status, "withdrawTax" to w.tax, "createTime" to ts(w.createTime), "submitTime" to ts(w.submitTime),
        "bankName" to w.bankName, "tradeNo" to w.tradeNo, "accountNo" to "****" + w.bankCard.takeLast(4), "withdrawBankAmount" to w.amount - w.tax,
        "withdrawWorkNum" to settlements.filter { it.id in w.settleIds }.map { it.workId }.distinct().size, "withdrawSettleNum" to w.settleIds.size,
        "failNum" to w.failNum.toString(), "bankId" to w.cardId.toString(), "tradeCashCoupon" to w.couponAmount, "operateRemark" to null,
        "payChannel" to w.payChannel, "clientStatusShow" to w.status,
        "clientReasonShow" to when (w.status) { 0 -> "提现申请已提交，等待处理"; 200 -> "已打款至您的银行卡"; in FAILED -> w.reason; else -> "银行处理中，请耐心等待" })
}

fun Store.withdrawRecordWorkList(c: Call): Any {
    val w = trade(c)
    return obj("list" to settlements.filter { it.id in w.settleIds }.map { settleJson(it) })
}
