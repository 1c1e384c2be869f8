/*
 * Supplies the AlertPlayer implementation, building a new MonitorAudioOutput on each call.
 */
package chan.client.alert

fun createStore(): AlertPlayer = MonitorAudioOutput()
