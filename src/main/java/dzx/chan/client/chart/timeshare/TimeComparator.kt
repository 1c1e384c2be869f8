/*
 * Orders timeshare bars by their time field, earliest first, with equal times comparing as 0.
 */
package dzx.chan.client.chart.timeshare

import dzx.chan.client.api.data.TimeShareBar

/**
 * 时间比较器：按 time 升序比较分时数据
 */
class TimeComparator(
) : Comparator<TimeShareBar> {
    override fun compare(o1: TimeShareBar, o2: TimeShareBar): Int {
        return compareValues(o1.time, o2.time)
    }
}
