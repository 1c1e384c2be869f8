/*
 * Turns a growing list of pens into segments incrementally. update counts how many leading pens
 * match the previous call and resumes from the Core snapshot stored after the last matching pen.
 * It then feeds each new pen through advance, which moves a cursor over a working buffer of pens
 * to extend, close or open segments. buildOutput joins the closed segments, the open one and a
 * provisional tail up to the latest pen, and reuses earlier output entries that cannot have
 * changed.
 */
package chan.kernel

import chan.kernel.ReversalDetector.ReversalResult
import kotlin.math.max
import kotlin.math.min

class Tracker(
    private val settings: SegmentConfig2,
    private val clock: LongSlots,
) {
    /**
     * Scan position after one pen. cursor indexes into working, previous is the open segment,
     * closed holds ended segments, and pendingFeatureTurn records that the reversal check asked to
     * wait for more pens.
     */
    data class Core(
        val cursor: Int = 0,
        val previous: Segment2? = null,
        val closed: ChanVector<Segment2> = ChanVector.empty(),
        val working: ChanVector<Pen> = ChanVector.empty(),
        val pendingFeatureTurn: Boolean = false,
    )

    /**
     * history[i] is the Core after pen i was processed, and output is the segment list callers
     * read.
     */
    data class State(
        val input: ChanVector<Pen> = ChanVector.empty(),
        val history: ChanVector<Core> = ChanVector.empty(),
        val output: ChanVector<Segment2> = ChanVector.empty(),
    )

    fun update(
        state: State,
        pens: ChanVector<Pen>,
    ): State {
        /**
         * Counts the leading pens that are equal in the old and new input; everything from the
         * first differing pen on is recomputed.
         */
        val prefix = state.input.commonPrefixLength(pens)
        // Input unchanged since the last call.
        if (prefix == state.input.size && prefix == pens.size) return state

        /**
         * Keeps the snapshots for the first prefix pens. With a prefix of 5, the Core after pen 4
         * is resumed; a prefix of 0 starts from an empty Core.
         */
        var history = state.history.take(min(prefix, state.history.size))
        var current = history.lastOrNull() ?: Core()

        /**
         * Each pen is stamped with its list index as penIndex, and advance sees only the pens up
         * to that one.
         */
        for (i in prefix until pens.size) {
            current =
                advance(
                    core = current,
                    pen = pens[i].copy(penIndex = i),
                    pens = pens.take(i + 1),
                )
            history = history.append(current)
        }

        return State(
            input = pens,
            history = history,
            output = buildOutput(core = current, pens = pens, previous = state),
        )
    }

    private fun advance(
        core: Core,
        pen: Pen,
        pens: List<Pen>,
    ): Core {
        // The new pen is appended to the working pens, and scanning resumes at the stored cursor.
        val working = ChanBuffer2(core.working.append(pen))
        val closed = ChanBuffer2(core.closed)
        // The open segment is copied because closing it below sets finished in place.
        var segment = core.previous?.copy()
        var pending = false
        var cursor = core.cursor
        l1@ while (cursor < working.size) {
            // Works on a copy of the pen because the merge step below changes its end and writes
            // it back; clock.slot3 is incremented once per examined pen.
            val current = working[cursor].copy().also { clock.slot3 = clock.slot3 + 1L }

            // 极强的空间背离
            if (settings.spaceDamageEnabled && segment != null && current.direction != segment.direction &&
                current.amplitude >= segment.amplitude * settings.spaceDamageRate
            ) {
                // An opposite pen with at least spaceDamageRate times the open segment's amplitude
                // closes that segment and becomes a new one-pen segment. With amplitude 10 and
                // rate 1.5, a pen of 15 or more triggers this. confirmedAtIndex takes the later of
                // the two non-null values.
                segment.finished = true
                closed.add(segment)
                val startIndex = current.startIndex
                val startPrice = current.startPrice
                val endIndex = current.endIndex
                val endPrice = current.endPrice
                val startPenIndex = current.penIndex
                val endPenIndex = current.penIndex
                val direction = current.direction
                val integers = arrayOf(
                    current.confirmedAtIndex,
                    segment.confirmedAtIndex
                )
                segment =
                    Segment2(
                        startIndex = startIndex,
                        startPrice = startPrice,
                        endIndex = endIndex,
                        endPrice = endPrice,
                        startPenIndex = startPenIndex,
                        endPenIndex = endPenIndex,
                        direction = direction,
                        confirmed = true,
                        finished = false,
                        confirmedAtIndex = integers.filterNotNull().maxOrNull()
                    )
                cursor++
                continue
            }
            val branchApplied =
                if (segment == null) {
                    false
                } else {
                    // The detector is consulted only once a segment is open; NotApplicable falls
                    // through to the three-pen test below.
                    val result = ReversalDetector.detect(segment, current, pens)
                    if (result == ReversalResult.NotApplicable) {
                        false
                    } else {
                        if (result == ReversalResult.Pending) {
                            // Pending stops the scan without moving the cursor, so the same pen is
                            // checked again when the next pen arrives.
                            pending = true
                            break
                        }
                        when (result) {
                            is ReversalResult.Continued -> {
                                // The detector's endPenIndex indexes pens directly, which lines up
                                // because update stamps penIndex with the list index.
                                val endPen = pens[result.endPenIndex]
                                segment = segment.copy(
                                    endIndex = endPen.endIndex,
                                    endPrice = endPen.endPrice,
                                    endPenIndex = result.endPenIndex,
                                    finished = false,
                                )
                                // Moves the cursor past the working pen with that index; first
                                // throws if no pen from the cursor onward has it.
                                val match =
                                    (cursor until working.size).first { idx ->
                                        working[idx].penIndex == result.endPenIndex
                                    }
                                cursor = match + 1
                            }

                            ReversalResult.NotApplicable, ReversalResult.Pending -> {
                            }

                            is ReversalResult.Reversed -> {
                                // Reversed closes the open segment, adopts the detector's segment
                                // and moves past its last pen.
                                segment.finished = true
                                closed.add(segment)
                                segment = result.segment
                                val match =
                                    (cursor until working.size).first { idx ->
                                        working[idx].penIndex == result.segment.endPenIndex
                                    }
                                cursor = match + 1
                            }
                        }
                        true
                    }
                }
            if (branchApplied) continue
            // Three pens from the cursor are needed; with fewer, the scan waits for more input.
            if (cursor + 2 >= working.size) break

            val next = working[cursor + 1]
            val afterNext = working[cursor + 2]
            val currentAmplitude = current.amplitude
            val nextAmplitude = next.amplitude
            // Shrinking amplitudes: stretch the current pen over the next two.
            if (nextAmplitude >= afterNext.amplitude && nextAmplitude <= currentAmplitude) {
                // With amplitudes 10, 6 and 4, the current pen absorbs both followers and keeps
                // its own penIndex. The cursor does not move, so the merged pen is tested again.
                current.endIndex = afterNext.endIndex
                current.endPrice = afterNext.endPrice
                working[cursor] = current
                working.removeAt(cursor + 1)
                working.removeAt(cursor + 1)
                continue
            }

            // makeSegment returns null unless the pens alternate in direction and their price
            // ranges overlap.
            val candidate = makeSegment(left = current, middle = next, right = afterNext)
                // The first segment starts at its extreme: a middle pen ending past the first pen's
                // start voids it, as it voids a start under FEATURE_SEQUENCE, and the window slides.
                ?.takeUnless { segment == null && if (it.direction == Direction.UP) next.endPrice < current.startPrice else next.endPrice > current.startPrice }

            // Without a three-pen segment, an open segment is stretched to the middle pen's end
            // and the window jumps two pens; with no open segment, the window slides by one.
            if (candidate == null) {
                if (segment != null) {
                    segment = segment.copy(
                        endIndex = next.endIndex,
                        endPrice = next.endPrice,
                        endPenIndex = next.penIndex,
                        finished = false,
                    )
                    cursor += 2
                    continue
                }
                cursor++
                continue
            }

            if (segment == null) {
                segment = candidate
            } else {
                // A candidate in the same direction extends the open segment to the third pen.
                if (segment.direction == candidate.direction) {
                    segment = segment.copy(
                        endIndex = afterNext.endIndex,
                        endPrice = afterNext.endPrice,
                        endPenIndex = afterNext.penIndex,
                        finished = false,
                    )
                } else {
                    // For an opposite candidate, the middle pen runs with the open segment. If it
                    // sets a new extreme, the segment is extended to it, and cursor-- combined
                    // with the += 3 below gives a net step of two, so the third pen starts the
                    // next window.
                    if (Direction.UP == segment.direction && next.endPrice > segment.endPrice) {
                        segment = segment.copy(
                            endIndex = next.endIndex,
                            endPrice = next.endPrice,
                            endPenIndex = next.penIndex,
                            finished = false,
                        )
                        cursor--
                    } else if (Direction.DOWN == segment.direction && next.endPrice < segment.endPrice) {
                        segment = segment.copy(
                            endIndex = next.endIndex,
                            endPrice = next.endPrice,
                            endPenIndex = next.penIndex,
                            finished = false,
                        )
                        cursor--
                    } else {
                        // Otherwise the open segment closes and the candidate takes over, carrying
                        // the later of the two confirmedAtIndex values.
                        segment.finished = true
                        closed.add(segment)
                        val integers = arrayOf(
                            candidate.confirmedAtIndex,
                            segment.confirmedAtIndex
                        )
                        segment =
                            candidate.copy(
                                confirmedAtIndex = integers.filterNotNull().maxOrNull()
                            )
                    }
                }
            }

            // A handled window consumes all three pens.
            cursor += 3
        }

        // working is stored whole, including consumed pens, because cursor indexes into it.
        return Core(
            cursor = cursor,
            previous = segment,
            closed = closed.items,
            working = working.items,
            pendingFeatureTurn = pending,
        )
    }

    private fun buildOutput(
        core: Core,
        pens: ChanVector<Pen>,
        previous: State,
    ): ChanVector<Segment2> {
        // Starts from the closed segments and adds the open one unless it equals the last closed
        // one.
        var segments = core.closed
        val open = core.previous
        val openCopy = open?.copy()
        if (openCopy != null && openCopy != segments.lastOrNull()) {
            segments = segments.append(openCopy)
        }
        val lastSegment = segments.lastOrNull()
        // When pens follow the last segment's end, the tail is drawn up to the latest working pen.
        if (lastSegment != null && lastSegment.endPenIndex < core.working.last().penIndex) {
            val lastPen = core.working.last()
            // By precedence this reads (a && b) || c. keepLast holds when the last segment is a
            // one-pen space-damage segment or a reversal is pending, and the last pen does not
            // pass the segment's end; a same-direction tail is then left unmerged.
            val keepLast = (settings.spaceDamageEnabled && lastSegment.startPenIndex == lastSegment.endPenIndex || core.pendingFeatureTurn) &&
                    (if (lastSegment.direction == Direction.UP) lastPen.endPrice <= lastSegment.endPrice else lastPen.endPrice >= lastSegment.endPrice)
            // A same-direction pen stretches the last segment. An opposite pen starts an
            // unconfirmed segment at the pen after the last segment's end pen.
            if (lastPen.direction == lastSegment.direction) {
                if (!keepLast) {
                    segments = segments.set(
                        index = segments.lastIndex,
                        value = lastSegment.copy(
                            endIndex = lastPen.endIndex,
                            endPrice = lastPen.endPrice,
                            endPenIndex = lastPen.penIndex,
                            finished = false,
                            finishedAtIndex = null
                        ),
                    )
                }
            } else {
                segments = segments.append(
                    Segment2(
                        startIndex = lastSegment.endIndex,
                        startPrice = lastSegment.endPrice,
                        endIndex = lastPen.endIndex,
                        endPrice = lastPen.endPrice,
                        startPenIndex = lastSegment.endPenIndex + 1,
                        endPenIndex = lastPen.penIndex,
                        direction = lastPen.direction,
                        confirmed = false,
                        finished = false,
                    ),
                )
            }
        }

        // Output segments before the first changed closed segment are reused.
        val last = previous.history.lastOrNull() ?: Core()
        // One fewer than the shared closed prefix is reused because each entry's finished and
        // finishedAtIndex come from the segment after it. With 4 shared closed segments, entries 0
        // to 2 are kept and entry 3 onward is rebuilt.
        val reused = (last.closed.commonPrefixLength(core.closed) - 1).coerceAtLeast(0)

        var output = previous.output.take(minOf(reused, previous.output.size, segments.size))

        for (index in output.size until segments.size) {
            val segment = segments[index]
            // Unconfirmed segments are emitted with finished cleared and no confirmation or finish
            // index.
            if (!segment.confirmed) {
                output = output.append(
                    segment.copy(
                        finished = false,
                        confirmedAtIndex = null,
                        finishedAtIndex = null,
                    ),
                )
            } else {
                var confirmedAt: Int? = segment.confirmedAtIndex
                // A missing confirmation falls back to the latest confirmedAtIndex among the
                // segment's first three pens at most. A segment over pens 4 to 9 checks pens 4, 5
                // and 6, and the result stays null if none of them has one.
                if (confirmedAt == null) {
                    val collection = mutableListOf<Int>()
                    val intRange = segment.startPenIndex..minOf(
                        segment.endPenIndex,
                        segment.startPenIndex + 2
                    )
                    for (penIndex in intRange) {
                        val pen = pens.getOrNull(penIndex)
                        val penConfirmedAt = pen?.confirmedAtIndex
                        if (penConfirmedAt != null) {
                            collection.add(penConfirmedAt)
                        }
                    }
                    confirmedAt = collection.maxOrNull()
                }
                val resolvedConfirmedAt = confirmedAt
                // A segment counts as finished only when a confirmed segment follows it, and
                // finishedAtIndex is that follower's stored confirmedAtIndex.
                val next = segments.getOrNull(index + 1)?.takeIf { it.confirmed }
                output = output.append(
                    segment.copy(
                        finished = next != null,
                        confirmedAtIndex = resolvedConfirmedAt,
                        finishedAtIndex = next?.confirmedAtIndex,
                    ),
                )
            }
        }

        return output
    }

    private fun makeSegment(
        left: Pen,
        middle: Pen,
        right: Pen,
    ): Segment2? {
        // The pens must alternate: left and right share a direction and middle runs the other way.
        if (left.direction != right.direction || left.direction == middle.direction) return null
        val list = listOf(left, middle, right)
        // The three pens must share an overlapping price range.
        val maxOf = list.drop(1).fold(min(list.first().startPrice, list.first().endPrice)) { acc, pen ->
            max(acc, min(pen.startPrice, pen.endPrice))
        }
        val minOf = list.drop(1).fold(max(list.first().startPrice, list.first().endPrice)) { acc, pen ->
            min(acc, max(pen.startPrice, pen.endPrice))
        }
        // maxOf is the highest of the three lows and minOf the lowest of the three highs. For
        // 10→20, 20→15 and 15→25 they are 15 and 20, so an UP segment from 10 to 25 is built.
        if (maxOf > minOf) return null
        return Segment2(
            startIndex = left.startIndex,
            startPrice = left.startPrice,
            endIndex = right.endIndex,
            endPrice = right.endPrice,
            startPenIndex = left.penIndex,
            endPenIndex = right.penIndex,
            direction = left.direction,
            confirmed = true,
            finished = false,
            confirmedAtIndex = list.mapNotNull { it.confirmedAtIndex }.maxOrNull(),
        )
    }
}
