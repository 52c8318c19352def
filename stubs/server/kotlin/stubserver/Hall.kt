package stubserver

// Task hall (banners, ads, works, workbench) and badge endpoints.

import com.google.gson.JsonObject

// ---------------------------------------------------------------- C: banners, ads, works

fun Store.getTopBanner(c: Call): Any = obj("bannerConf" to banners.objs().filter { (it.int("release") ?: 1) == 1 })

fun Store.getAD(c: Call): Any = obj("adConf" to listOfNotNull(ads.get(c.body.int("adNumber").toString()) as? JsonObject)
    .filter { (it.int("release") ?: 1) == 1 })

private val VISIBLE = setOf(101, 102, 103, 520, 199, 200, 444)

/** The caller's user-work for a work; a cancelled one (status 4) counts as none. */
private fun Store.claim(u: User?, w: Work) = u?.let { userWorks.lastOrNull { it.userId == u.id && it.workId == w.id && it.status != 4 } }

fun Store.getWorkList(c: Call): Any {
    val b = c.body
    val t = now()
    var list = works.filter { it.workStatus in VISIBLE }
    b.int("workType")?.let { type -> list = list.filter { it.type == type } }
    when (b.int("startType")) {
        101 -> list = list.filter { (it.workStatus == 101 && (it.startMs ?: 0) > t) || it.workStatus in setOf(103, 520) }
        102 -> list = list.filter { it.workStatus == 101 && (it.startMs ?: 0) <= t }
    }
    list = when (if (b.int("sortType") == 1) b.int("subSortType") else 0) {
        1 -> list.sortedWith(compareByDescending<Work> { it.price }.thenByDescending { it.id })
        2 -> list.sortedWith(compareBy<Work> { it.price }.thenByDescending { it.id })
        else -> list.sortedWith(compareByDescending<Work> { it.j.str("operateTime") }.thenByDescending { it.id })
    }
    val size = (b.int("pageSize") ?: 20).coerceAtLeast(1)
    val page = list.drop((b.int("pageNum") ?: 0).coerceAtLeast(0) * size).take(size)
    return obj("workList" to page.map { w ->
        JsonObject().also { o ->
            listOf("id", "workType", "workName", "workLogo", "workUnitPrice", "viewPrice", "startTime", "viewPriceType", "currentWorkload",
                "workSubtype", "workStatus", "labelList", "workTotalNum", "workCurrentNum", "operateTime", "badgeList")
                .forEach { k -> o.add(k, w.j.get(k) ?: jv(null)) }
            o.add("status", jv(claim(c.user, w)?.status))
        }
    }, "totalCount" to list.size)
}

/** Does the user meet every requirement (badges for receiveType 1, labels otherwise)? */
private fun Store.eligible(w: Work, u: User): Boolean {
    val owned = ownedBadgeIds(u)
    return w.j.arr("receiveRequireList").objs().all { r ->
        val have = if (r.int("receiveType") == 1) owned else u.labels
        val ids = r.arr("receiveList").objs().map { it.int("id") }
        when (r.int("condition")) {
            2 -> ids.any { it in have }
            3 -> !ids.all { it in have }
            4 -> ids.none { it in have }
            else -> ids.all { it in have }
        }
    }
}

private fun Store.detail(w: Work, u: User?, uwGiven: UserWork? = null): JsonObject {
    val o = w.j.deepCopy()
    val limit = o.remove("drawLimit")?.asInt ?: 1
    val joined = userWorks.count { it.workId == w.id && it.status != 4 }
    if (o.has("workJoinMember") || joined > 0) o.addProperty("workJoinMember", (o.int("workJoinMember") ?: 0) + joined)
    if (u == null) return o
    val uw = uwGiven ?: claim(u, w)
    if (uw != null) {
        o.addProperty("status", uw.status); o.addProperty("userWorkId", uw.id); o.addProperty("drawStatus", 1)
        o.addProperty("canCancelWork", uw.status == 1)
        o.addProperty("currentTaskCanDraw", userWorks.count { it.userId == u.id && it.workId == w.id && it.status != 4 })
    } else {
        val cancelled = userWorks.any { it.userId == u.id && it.workId == w.id && it.status == 4 && now() - it.time < 7 * 86_400_000L }
        o.addProperty("drawStatus", if (cancelled) 4 else if (eligible(w, u)) 1 else 0)
        o.addProperty("canCancelWork", false)
        o.addProperty("currentTaskCanDraw", limit)
    }
    o.addProperty("limitTaskDrawed", limit)
    return o
}

fun Store.getWorkDetail(c: Call): Any = detail(work(c.body.int("workId")) ?: fail("工作不存在"), c.user)

fun Store.getUserWorkDetailHeader(c: Call): Any {
    val uw = userWorks.firstOrNull { it.id == c.body.int("userWorkId") && it.userId == c.me.id } ?: fail("工作记录不存在")
    return detail(work(uw.workId) ?: fail("工作不存在"), c.me, uw)
}

fun Store.getWorkBenchCount(c: Call): Any {
    val mine = c.user?.let { u -> userWorks.filter { it.userId == u.id } } ?: emptyList()
    return obj("checking" to mine.count { it.status == 6 }, "working" to mine.count { it.status == 1 }, "waitFinish" to mine.count { it.status == 60 })
}

// ---------------------------------------------------------------- D: badges

/** Progress of a user towards a badge subtype, from state where the app can change it. */
private fun Store.progressOf(u: User, subtype: Int): Long = when (subtype) {
    100101 -> if (u.cert?.status == 2) 1 else 0
    100201 -> if (u.haohuoStatus == 3) 1 else 0
    100701 -> userWorks.count { it.userId == u.id && it.status in setOf(3, 66) }.toLong()
    100703 -> settlements.filter { it.userId == u.id }.sumOf { it.amount }.toLong()
    100903 -> u.historyDuration / 60L
    else -> u.progress[subtype] ?: 0
}

/** Levels the user has reached; the first time each is seen reached is kept as its getTime. */
private fun Store.owned(u: User, b: Badge): List<Level> = b.levels.filter { progressOf(u, it.subtype) >= it.cond }
    .onEach { u.badgeTimes.getOrPut("${b.id}:${it.level}") { now() } }

fun Store.ownedBadgeIds(u: User): Set<Int> = badges.filter { owned(u, it).isNotEmpty() }.map { it.id }.toSet()

fun Store.getUserBadgeList(c: Call): Any = obj("userBadgeList" to ownedBadgeIds(c.me).toList())

fun Store.getBadgeWall(c: Call): Any = obj("categoryList" to badges.groupBy { it.category }.map { (cat, list) ->
    obj("category" to cat, "badgeList" to list.map { b ->
        val top = owned(c.me, b).lastOrNull()
        val shown = top ?: b.levels[0]
        obj("id" to b.id, "name" to shown.name, "logo" to shown.logo, "level" to (top?.level ?: 0))
    })
})

fun Store.getBadgeDetail(c: Call): Any {
    val b = badges.firstOrNull { it.id == c.body.int("badgeId") } ?: fail("徽章不存在")
    val got = owned(c.me, b)
    val current = got.lastOrNull() ?: b.levels[0]
    return obj("badgeInfoList" to b.levels.map { l ->
        obj("status" to if (l in got) 1 else 0, "logo" to l.logo, "name" to l.name, "level" to l.level,
            "isCurrentLevel" to if (l === current) 1 else 0, "getTime" to c.me.badgeTimes["${b.id}:${l.level}"]?.takeIf { l in got }?.let { date(it) },
            "completeInfo" to progressOf(c.me, l.subtype).toString(), "type" to l.subtype / 100, "subtype" to l.subtype,
            "conditionValue" to l.cond.toString())
    })
}
