/*
 * Returns the first listed preset whose content matchesCurrent the given content; a null content
 * gives null.
 */
package chan.client.chart

fun findMatchingPreset(
    presets: List<ChartConfigPreset>,
    currentContent: ChartConfigPresetContent?,
): ChartConfigPreset? {
    val current = currentContent ?: return null
    return presets.firstOrNull { it.content.matchesCurrent(current) }
}
