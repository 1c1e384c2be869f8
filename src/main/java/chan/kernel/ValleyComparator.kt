/*
 * Orders pen indices by end price: highest first when asc is true, lowest first otherwise.
 */
package chan.kernel

class ValleyComparator(private val asc: Boolean, private val pens: List<Pen>) : Comparator<Int> {
    override fun compare(o1: Int, o2: Int): Int {
        val a = if (asc) -pens[o1].endPrice else pens[o1].endPrice
        val b = if (asc) -pens[o2].endPrice else pens[o2].endPrice
        return a.compareTo(b)
    }
}
