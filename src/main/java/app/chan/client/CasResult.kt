/*
 * Three outcomes of a compare-and-set write: written, content differed, or failed.
 */
package app.chan.client

enum class CasResult {
    APPLIED,
    CHANGED,
    UNAVAILABLE,
}
