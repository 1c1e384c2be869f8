package chan.client.chart.drawing

/**
 * No message or cause; a local slot write that lost to another writer (a CAS conflict).
 */
internal class DrawingException : Exception()
