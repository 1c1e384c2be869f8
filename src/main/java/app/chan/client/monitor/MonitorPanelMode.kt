/*
 * Enumerates the four modes of the monitor panel.
 */
package app.chan.client.monitor

enum class MonitorPanelMode { WAIT_FOR_SAVE, EDITOR, PANEL, MAIN }
