/*
 * Wraps a ChanVector of MarketData as a read-only List. Each change (append, replace,
 * withChanMarketData) returns a new series around the vector that the vector call gives back, and
 * never reassigns this object's field. Elements entering through append, replace or from get their
 * values list copied by owned. projectCooperatively builds a series from a plain list, attaching
 * per-index ChanMarketData and calling a caller-supplied suspend hook along the way.
 */
package app.chan.client.util

import app.chan.client.chart.model.ChanMarketData
import app.chan.client.chart.model.MarketData
import chan.kernel.ChanVector

class ChanMarketSeries private constructor(
    private val vector: ChanVector<MarketData>,
) : AbstractList<MarketData>() {

    override val size: Int
        get() = vector.size

    fun getAt(index: Int): MarketData {
        return vector.get(index)
    }

    override fun get(index: Int): MarketData {
        return getAt(index)
    }

    override fun iterator(): Iterator<MarketData> {
        return vector.iterator()
    }

    override fun hashCode(): Int {
        return vector.hashCode()
    }

    /**
     * Two series compare by their vectors; any other list falls back to AbstractList's
     * element-by-element comparison.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is ChanMarketSeries) {
            vector == other.vector
        } else {
            super.equals(other)
        }
    }

    fun append(data: MarketData): ChanMarketSeries {
        return ChanMarketSeries(vector.append(data.owned()))
    }

    fun replace(index: Int, data: MarketData): ChanMarketSeries {
        return ChanMarketSeries(vector.set(index, data.owned()))
    }

    fun withChanMarketData(
        index: Int,
        data: ChanMarketData?
    ): ChanMarketSeries {
        // When the new data equals the current element's, for example null against null, the same
        // instance comes back and no vector is built.
        if (vector.get(index).chanMarketData == data) {
            return this
        }
        // This path skips owned, so the element's existing values list is reused as it stands.
        return ChanMarketSeries(
            vector.set(
                index,
                vector.get(index).copy(chanMarketData = data),
            )
        )
    }

    /**
     * Delegates to AbstractList, which scans through iterator and compares with MarketData.equals,
     * returning -1 when nothing matches.
     */
    fun indexOfData(data: MarketData): Int {
        return super.indexOf(data)
    }

    override fun indexOf(element: MarketData): Int {
        return indexOfData(element)
    }

    fun lastIndexOfData(data: MarketData): Int {
        return super.lastIndexOf(data)
    }

    override fun lastIndexOf(element: MarketData): Int {
        return lastIndexOfData(element)
    }

    fun containsData(data: MarketData): Boolean {
        return super.contains(data)
    }

    override fun contains(element: MarketData): Boolean {
        return containsData(element)
    }

    companion object {
        private fun MarketData.owned(): MarketData {
            // Clone values so series elements never alias caller-owned lists.
            return copy(
                values = values.toList(),
            )
        }

        /**
         * A series passed in is returned as it is, uncopied; any other list has each element's
         * values copied.
         */
        fun from(data: List<MarketData>): ChanMarketSeries {
            return when (data) {
                is ChanMarketSeries -> data
                else -> {
                    ChanMarketSeries(
                        ChanVector.from(data.map { it.owned() })
                    )
                }
            }
        }

        /**
         * For 1200 items, yieldIfNeeded runs after indexes 511 and 1023 and once more at the end,
         * three calls in all. An empty list yields once and gives an empty series.
         * chanMarketDataAt is called once per index, in order.
         */
        suspend fun projectCooperatively(
            data: List<MarketData>,
            chanMarketDataAt: (Int) -> ChanMarketData?,
            yieldIfNeeded: suspend () -> Unit,
        ): ChanMarketSeries {
            var projected = ChanVector.empty<MarketData>()
            data.forEachIndexed { index, item ->
                projected = projected.append(
                    item.copy(
                        values = item.values.toList(),
                        chanMarketData = chanMarketDataAt(index),
                    )
                )
                // Give the caller a chance to yield every 512 items.
                if ((index + 1) % 512 == 0) {
                    yieldIfNeeded()
                }
            }
            yieldIfNeeded()
            return ChanMarketSeries(projected)
        }
    }
}
