package chan.client.chart.drawing

/**
 * File-private with no message or cause, so only this file can reference it.
 */
private class DrawingException : Exception()
