// Stands in for the backend's market data (api-surface.md §4): securities list, trading calendar, K-line and
// time-share snapshots. Every trading day (Mon-Fri) of every security in stubs/data/securities.json gets 241 one-minute
// bars from a random walk seeded by the row's seed and the date; days, 5/30-minute bars, weeks and months are
// aggregated from them, so all periods agree. Raw prices are the walk divided by the adjustment factor in force.
// The clock is this machine's, in Asia/Shanghai, moved by -Dstub.now=yyyy-MM-ddTHH:mm (then running on from there).
package stubs

import kotlinx.serialization.json.JsonObject
import java.io.File
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.temporal.IsoFields
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round
import kotlin.random.Random

class Bar(val date: LocalDate, val time: LocalTime?, val open: Double, val high: Double, val low: Double, val close: Double,
          val volume: Double, val amount: Double) {
    fun key(): String = if (time == null) date.toString() else "$date ${time.toString().take(5)}"
    /** Folds bars into one labelled by the last bar. */
    companion object {
        fun merge(bars: List<Bar>, date: LocalDate = bars.last().date, time: LocalTime? = bars.last().time) = Bar(date, time,
            bars.first().open, bars.maxOf { it.high }, bars.minOf { it.low }, bars.last().close, bars.sumOf { it.volume }, bars.sumOf { it.amount })
    }
}

class Sec(val row: JsonObject) {
    val code = row.str("code")!!
    val symbol = row.str("symbol")!!
    val name = row.str("name")!!
    val type = row.str("type")!!
    val exchange = row.str("exchange")!!
    val seed = row.long("seed")!!
    val exDate: LocalDate? = row.str("exDate")?.let(LocalDate::parse)
    fun factor(d: LocalDate): Double = if (exDate != null && !d.isBefore(exDate)) row.dbl("factor")!! else 1.0
    fun topic(suffix: String) = "cn/${exchange.lowercase()}/${type.lowercase()}/$symbol/$suffix"
}

/** A series cut at "now": the bars already closed and the one still forming. */
class Cut(val final: List<Bar>, val current: Bar?)

class Market(file: File) {
    private val root = json.parseToJsonElement(file.readText()) as JsonObject
    val securities = root.arr("securities").map { Sec(it as JsonObject) }
    private val start = LocalDate.parse(root.str("start")!!)
    private val minuteDays = root.long("minuteDays")!!.toInt()
    private val clockOffset: Duration = System.getProperty("stub.now")?.takeIf { it.isNotBlank() }?.let { Duration.between(LocalDateTime.now(ZONE), LocalDateTime.parse(it)) } ?: Duration.ZERO
    val streamEpoch = hex(6)

    fun now(): LocalDateTime = LocalDateTime.now(ZONE).plus(clockOffset)
    fun find(code: String, type: String? = null): Sec {
        val t = when (type?.uppercase()) { "IDX", "INDEX", "指数" -> "IDX"; "STK", "STOCK", "股票" -> "STK"; else -> null }
        return securities.firstOrNull { it.code == code && (t == null || it.type == t) }
            ?: securities.firstOrNull { it.code == code || it.symbol == code } ?: throw Fail(400, "未知证券 $code")
    }

    fun isTradingDay(d: LocalDate) = d.dayOfWeek != DayOfWeek.SATURDAY && d.dayOfWeek != DayOfWeek.SUNDAY

    /** 09:30 (the opening auction), 09:31..11:30, 13:01..15:00: minute bars are labelled by their end. */
    val slots: List<LocalTime> = listOf(LocalTime.of(9, 30)) + (1..120).map { LocalTime.of(9, 30).plusMinutes(it.toLong()) } +
        (1..120).map { LocalTime.of(13, 0).plusMinutes(it.toLong()) }

    private class Generated(val days: List<Bar>, val minutes: Map<LocalDate, List<Bar>>)
    private val cache = mutableMapOf<String, Pair<LocalDate, Generated>>()

    /** Raw (unadjusted) day bars from [start] through today and minute bars of the last [minuteDays] days. */
    private fun generated(s: Sec): Generated = synchronized(cache) {
        val today = now().toLocalDate()
        cache[s.code + s.type]?.takeIf { it.first == today }?.let { return it.second }
        val days = ArrayList<Bar>()
        val minutes = HashMap<LocalDate, List<Bar>>()
        var level = s.row.dbl("price")!!
        val baseVolume = s.row.dbl("volume")!!
        val firstMinuteDay = generateSequence(today) { it.minusDays(1) }.filter(::isTradingDay).take(minuteDays).last()
        var d = start
        while (!d.isAfter(today)) {
            if (isTradingDay(d)) {
                val rnd = Random(s.seed * 1_000_003 + d.toEpochDay())
                val f = s.factor(d)
                val bars = ArrayList<Bar>(241)
                level *= 1 + rnd.nextDouble(-0.006, 0.006) + (s.row.dbl("price")!! - level) / level * 0.002
                for ((i, t) in slots.withIndex()) {
                    val open = level
                    level *= 1 + (rnd.nextDouble() - 0.5) * if (i == 0) 0.002 else 0.0024
                    val hi = max(open, level) * (1 + rnd.nextDouble() * 0.0008)
                    val lo = min(open, level) * (1 - rnd.nextDouble() * 0.0008)
                    val shape = if (i < 30 || i > 210) 2.0 else 1.0
                    val vol = round(baseVolume * shape * (0.3 + rnd.nextDouble())) * 100
                    val o = r2(open / f); val c = r2(level / f)
                    bars += Bar(d, t, o, max(r2(hi / f), max(o, c)), min(r2(lo / f), min(o, c)), c, vol, r2(vol * (o + c) / 2))
                }
                days += Bar.merge(bars, d, null)
                if (!d.isBefore(firstMinuteDay)) minutes[d] = bars
            }
            d = d.plusDays(1)
        }
        Generated(days, minutes).also { cache[s.code + s.type] = today to it }
    }

    private fun inSession(t: LocalTime) = (t >= LocalTime.of(9, 30) && t < LocalTime.of(11, 30)) || (t >= LocalTime.of(13, 0) && t < LocalTime.of(15, 0))

    /** Raw 1-minute bars through now: today's bars whose end has passed are final, the one in progress is current. */
    fun minuteCut(s: Sec): Cut {
        val g = generated(s)
        val now = now()
        val all = g.minutes.keys.sorted().flatMap { g.minutes[it]!! }
        val today = now.toLocalDate()
        val t = now.toLocalTime()
        val final = all.filter { it.date < today || it.time!! <= t }
        val current = if (isTradingDay(today) && inSession(t)) all.firstOrNull { it.date == today && it.time!! > t } else null
        return Cut(final, current)
    }

    /** Raw day bars: today is current until the close, and present only from the open. */
    fun dayCut(s: Sec): Cut {
        val g = generated(s)
        val now = now()
        val today = now.toLocalDate()
        val t = now.toLocalTime()
        val past = g.days.filter { it.date < today }
        if (!isTradingDay(today) || t < LocalTime.of(9, 30)) return Cut(past, null)
        if (t >= LocalTime.of(15, 0)) return Cut(past + g.days.last(), null)
        val m = minuteCut(s)
        return Cut(past, Bar.merge(m.final.filter { it.date == today } + listOfNotNull(m.current), today, null))
    }

    /** Bars of [freq] (enum name or code) under [adj]; a bar's price is scaled by its day's factor before folding. */
    fun series(s: Sec, freq: String, adj: String): Pair<Cut, (Bar) -> Double> {
        val lastFactor = s.factor(now().toLocalDate())
        val factorOf: (Bar) -> Double = when (adj) {
            "HFQ" -> { b -> s.factor(b.date) }
            "QFQ" -> { b -> s.factor(b.date) / lastFactor }
            else -> { _ -> 1.0 }
        }
        fun scale(c: Cut) = Cut(c.final.map { scaled(it, factorOf(it)) }, c.current?.let { scaled(it, factorOf(it)) })
        val cut = when (freq) {
            "MINUTE1" -> scale(minuteCut(s))
            "MINUTE5" -> fold(scale(minuteCut(s)), timeOf = { bucketEnd(it.time!!, 5) }) { b -> b.date to bucketEnd(b.time!!, 5) }
            "MINUTE30" -> fold(scale(minuteCut(s)), timeOf = { bucketEnd(it.time!!, 30) }) { b -> b.date to bucketEnd(b.time!!, 30) }
            "DAY" -> scale(dayCut(s))
            "WEEK" -> fold(scale(dayCut(s)), periodClosed = { b -> nextTradingDay(b.date).get(IsoFields.WEEK_OF_WEEK_BASED_YEAR) != b.date.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR) }) { b ->
                b.date.get(IsoFields.WEEK_BASED_YEAR) to b.date.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR) }
            "MONTH" -> fold(scale(dayCut(s)), periodClosed = { b -> nextTradingDay(b.date).month != b.date.month }) { b -> b.date.year to b.date.monthValue }
            else -> throw Fail(400, "不支持的周期 $freq")
        }
        return cut to factorOf
    }

    private fun scaled(b: Bar, f: Double) = if (f == 1.0) b else Bar(b.date, b.time, b.open * f, b.high * f, b.low * f, b.close * f, b.volume, b.amount)
    private fun nextTradingDay(d: LocalDate) = generateSequence(d.plusDays(1)) { it.plusDays(1) }.first(::isTradingDay)

    /** Minute bucket label: the 09:30 auction joins the first bucket; e.g. 09:31..09:35 -> 09:35. */
    private fun bucketEnd(t: LocalTime, n: Int): LocalTime {
        val base = if (t <= LocalTime.of(11, 30)) LocalTime.of(9, 30) else LocalTime.of(13, 0)
        val m = max(1L, Duration.between(base, t).toMinutes())
        return base.plusMinutes((m + n - 1) / n * n)
    }

    /**
     * Groups bars by [key], labelled by [timeOf] the last; the group holding the current bar is current. For weeks
     * and months the last group is also current while its period has trading days still to come.
     */
    private fun <K> fold(c: Cut, periodClosed: ((Bar) -> Boolean)? = null, timeOf: (Bar) -> LocalTime? = { it.time }, key: (Bar) -> K): Cut {
        val groups = (c.final + listOfNotNull(c.current)).groupBy(key).values.toList()
        val currentKey = c.current?.let(key)
        val merged = groups.map { g -> Bar.merge(g, g.last().date, timeOf(g.last())) to key(g.last()) }
        var final = merged.filter { it.second != currentKey }.map { it.first }
        var current = merged.firstOrNull { it.second == currentKey && currentKey != null }?.first
        if (current == null && periodClosed != null && final.isNotEmpty() && !periodClosed(final.last())) {
            current = final.last(); final = final.dropLast(1)
        }
        return Cut(final, current)
    }

    private fun code(freq: String) = when (freq) { "MINUTE1" -> "1min"; "MINUTE5" -> "5min"; "MINUTE30" -> "30min"; else -> freq.lowercase() }
    fun freqName(f: String) = when (f.lowercase()) { "1min" -> "MINUTE1"; "5min" -> "MINUTE5"; "30min" -> "MINUTE30"; else -> f.uppercase() }
    fun generation(s: Sec) = "g1-" + sha256("${s.code}|${s.seed}|${s.row.dbl("price")}|${s.exDate}|${s.row.dbl("factor")}|$start").take(12)

    /** `{"d","t","v":[factor, open, close, high, low, volume, amount, change, pctChg]}`; day bars in lots and thousand yuan. */
    private fun wire(b: Bar, prevClose: Double?, factor: Double, minute: Boolean): JsonObject {
        val pc = prevClose ?: b.open
        val vol = if (minute) b.volume else b.volume / 100
        val amt = if (minute) r2(b.amount) else r2(b.amount / 1000)
        return obj("d" to b.date.toString(), "t" to (b.time?.toString()?.take(5) ?: b.date.toString()),
            "v" to listOf(r6(factor), r3(b.open), r3(b.close), r3(b.high), r3(b.low), vol, amt, r3(b.close - pc), r2((b.close - pc) / pc * 100)))
    }

    fun latest(s: Sec): JsonObject {
        val c = dayCut(s)
        val bars = c.final + listOfNotNull(c.current)
        val last = bars.last(); val prev = bars.getOrNull(bars.size - 2)?.close ?: last.open
        return obj("latestPrice" to r3(last.close), "change" to r3(last.close - prev), "pctChg" to r2((last.close - prev) / prev * 100))
    }

    /** When the client should ask again, on this machine's clock: a minute in a session, else the next open. */
    fun validUntil(): LocalDateTime {
        val now = now(); val d = now.toLocalDate(); val t = now.toLocalTime()
        val at = when {
            isTradingDay(d) && inSession(t) -> now.plusSeconds(60).withNano(0)
            isTradingDay(d) && t < LocalTime.of(9, 30) -> d.atTime(9, 30)
            isTradingDay(d) && t >= LocalTime.of(11, 30) && t < LocalTime.of(13, 0) -> d.atTime(13, 0)
            else -> nextTradingDay(d).atTime(9, 30)
        }
        return at.minus(clockOffset).withNano(0)
    }

    /** The live cursor the bar topics continue: `s` counts the finalized bars. */
    fun cursor(cut: Cut) = obj("streamEpoch" to streamEpoch, "lastRevision" to revision, "lastFinalizedSequence" to cut.final.size.toLong())

    @Volatile var revision = 0L

    /** POST /v2/market/kline/snapshot: FULL, DELTA after a known key of the same generation, or NOT_MODIFIED. */
    fun klineSnapshot(req: JsonObject): JsonObject {
        val s = find(req.str("code") ?: throw Fail(400, "缺少参数 code"), req.str("type"))
        val freq = freqName(req.str("freq") ?: "DAY")
        val adj = (req.str("adjustmentType") ?: "QFQ").uppercase()
        val max = (req.long("maxRecords") ?: 30000L).toInt().coerceIn(1, 60000)
        val (cut, factorOf) = series(s, freq, adj)
        val minute = freq.startsWith("MINUTE")
        val gen = generation(s)
        val known = req.str("knownGeneration") ?: req.str("currentGeneration")
        val lastKey = req.str("lastFinalKey") ?: req.str("currentLastFinalKey")
        val at = if (known == gen && lastKey != null) cut.final.indexOfFirst { it.key() == lastKey } else -1
        val from = if (at >= 0) at + 1 else max(0, cut.final.size - max)
        val out = cut.final.subList(from, cut.final.size)
        val mode = if (at < 0) "FULL" else if (out.isEmpty()) "NOT_MODIFIED" else "DELTA"
        val prevOf = { i: Int -> if (i > 0) cut.final[i - 1].close else null }
        val bars = out.mapIndexed { i, b -> wire(b, prevOf(from + i), factorOf(b), minute) }
        val current = cut.current?.let { wire(it, cut.final.lastOrNull()?.close, factorOf(it), minute) }
        return obj("code" to s.code, "name" to s.name, "freq" to code(freq), "adjustmentType" to adj.lowercase(), "generation" to gen,
            "mode" to mode, "finalizedBars" to bars, "currentBar" to current, "latest" to latest(s),
            "lastFinalKey" to cut.final.lastOrNull()?.key(), "liveCursor" to cursor(cut), "sourceState" to "READY",
            "asOf" to fmt(now().withNano(0)), "validUntil" to fmt(validUntil()))
    }

    /** POST /v2/market/timeshare/snapshot: the latest trading day's 1-minute line (raw prices) and warm-up bars before it. */
    fun timeShareSnapshot(req: JsonObject): JsonObject {
        val s = find(req.str("code") ?: throw Fail(400, "缺少参数 code"), req.str("type") ?: req.str("securityType"))
        val warmup = (req.long("warmupCount") ?: 0L).toInt().coerceIn(0, 1000)
        val cut = minuteCut(s)
        val day = (cut.current ?: cut.final.last()).date
        val today = cut.final.filter { it.date == day }
        val before = cut.final.filter { it.date < day }
        val all = today + listOfNotNull(cut.current)
        val days = dayCut(s).final.filter { it.date < day }
        val preClose = days.lastOrNull()?.close ?: all.first().open
        fun ts(b: Bar) = obj("date" to b.date.toString(), "time" to b.time.toString().take(5), "open" to r3(b.open), "close" to r3(b.close),
            "high" to r3(b.high), "low" to r3(b.low), "volumeShares" to b.volume, "amountYuan" to r2(b.amount))
        return obj("schemaVersion" to 3, "code" to s.code, "name" to s.name, "type" to s.type, "tradeDate" to day.toString(),
            "preClose" to r3(preClose), "open" to r3(all.first().open), "latest" to r3(all.last().close), "high" to r3(all.maxOf { it.high }),
            "low" to r3(all.minOf { it.low }), "cumulativeVolumeShares" to all.sumOf { it.volume }, "cumulativeAmountYuan" to r2(all.sumOf { it.amount }),
            "warmupBars" to before.takeLast(warmup).map(::ts), "warmupRequestedCount" to warmup, "bars" to today.map(::ts),
            "currentBar" to cut.current?.let(::ts), "liveCursor" to cursor(cut), "sourceState" to "READY",
            "asOf" to fmt(now().withNano(0)), "validUntil" to fmt(validUntil()), "refreshOnNextVisit" to false)
    }

    fun securitiesList() = obj("updAt" to now().toLocalDate().toString(),
        "items" to securities.map { listOf(it.code, it.symbol, it.name, it.type, it.row.str("cnspell") ?: "", it.exchange) })

    fun calendar(year: Int) = obj("year" to year, "calendars" to mapOf("CN" to obj(
        "periods" to listOf(obj("start" to "09:30:00", "end" to "11:30:00"), obj("start" to "13:00:00", "end" to "15:00:00")),
        "dates" to generateSequence(LocalDate.of(year, 1, 1)) { it.plusDays(1) }.takeWhile { it.year == year }.filter(::isTradingDay)
            .map { it.year * 10000 + it.monthValue * 100 + it.dayOfMonth }.toList())))

    /**
     * QuoteData `{t, v:[preClose, open, close, high, low, volume(lots), amount(yuan)], f, e, r, s, bp, bv, sp, sv}`:
     * five buy and five sell levels a tick (0.01) below and above the close, their volumes (lots) drawn from the bar's volume.
     */
    fun quote(b: Bar, preClose: Double, t: Long, finished: Boolean?, seq: Long): JsonObject {
        val rnd = Random(t * 31 + seq)
        fun prices(sign: Int) = (1..5).map { r2(b.close + sign * 0.01 * it) }
        fun volumes() = List(5) { round(b.volume / 100 * rnd.nextDouble(0.01, 0.1)) + 1 }
        return obj("t" to t,
            "v" to listOf(r3(preClose), r3(b.open), r3(b.close), r3(b.high), r3(b.low), b.volume / 100, r2(b.amount)),
            "f" to finished, "e" to streamEpoch, "r" to revision, "s" to seq,
            "bp" to prices(-1), "bv" to volumes(), "sp" to prices(1), "sv" to volumes())
    }

    companion object {
        fun r2(x: Double) = round(x * 100) / 100
        fun r3(x: Double) = round(x * 1000) / 1000
        fun r6(x: Double) = round(x * 1e6) / 1e6
    }
}
