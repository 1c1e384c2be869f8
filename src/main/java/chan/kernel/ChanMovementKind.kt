/*
 * Movement labels used by ChanClassifier, where UNCLASSIFIED is the default for new trends.
 */
package chan.kernel

enum class ChanMovementKind { UNCLASSIFIED, CONSOLIDATION, UP, DOWN, EXPANSION }
