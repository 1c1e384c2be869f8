/*
 * Three engine modes; declaration order fixes their ordinal values.
 */
package chan.kernel

enum class ChanEngineMode { FULL, INCREMENTAL, COMPARE }
