/*
 * Orders pen indices by start price: highest first when asc is true, lowest first otherwise.
 */
package chan.kernel

class LowComparator(private val asc: Boolean, private val pens: List<Pen>) : Comparator<Int> {
    override fun compare(o1: Int, o2: Int): Int {
        val a = if (asc) -pens[o1].startPrice else pens[o1].startPrice
        val b = if (asc) -pens[o2].startPrice else pens[o2].startPrice
        return a.compareTo(b)
    }
}
