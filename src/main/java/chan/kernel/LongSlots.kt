/*
 * Mutable holder of ten independent Long fields, each starting at zero, with no synchronization.
 */
package chan.kernel

class LongSlots {
    var slot1: Long = 0L
    var slot2: Long = 0L
    var slot3: Long = 0L
    var slot4: Long = 0L
    var slot5: Long = 0L
    var slot6: Long = 0L
    var slot7: Long = 0L
    var slot8: Long = 0L
    var slot9: Long = 0L
    var slot10: Long = 0L
}
