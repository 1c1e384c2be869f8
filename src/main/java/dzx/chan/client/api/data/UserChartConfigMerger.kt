/*
 * Builds a chart config section by section, taking each section's fields from the update or the
 * base. mergeSections copies base and swaps in only the fields of the chosen sections, so fields
 * outside every section always stay as in base. mergeAllSections runs it twice, and the second
 * update lands on the first merge's result, so the second wins where both select a section.
 */
package dzx.chan.client.api.data

object UserChartConfigMerger {
fun mergeSections(
    base: UserChartConfig,
    update: UserChartConfig,
    sections: Set<UserConfigSection>
): UserChartConfig {
    return base.copy(
        alertPreferences = if (UserConfigSection.ALERT_PREFERENCES in sections) {
            update.alertPreferences
        } else {
            base.alertPreferences
        },
        marketColorMode = if (UserConfigSection.APPEARANCE in sections) {
            update.marketColorMode
        } else {
            base.marketColorMode
        },
        upCandleStyle = if (UserConfigSection.APPEARANCE in sections) {
            update.upCandleStyle
        } else {
            base.upCandleStyle
        },
        primaryChartConfig = if (UserConfigSection.PRIMARY_CHART in sections) {
            update.primaryChartConfig
        } else {
            base.primaryChartConfig
        },
        secondaryChartConfig = if (UserConfigSection.SECONDARY_CHART in sections) {
            update.secondaryChartConfig
        } else {
            base.secondaryChartConfig
        }
    )
}

/**
 * With the defaults, secondSections is empty, so the second pass copies every field from its base
 * and returns only the first merge's changes.
 */
fun mergeAllSections(
    base: UserChartConfig,
    first: UserChartConfig,
    firstSections: Set<UserConfigSection>,
    second: UserChartConfig = first,
    secondSections: Set<UserConfigSection> = emptySet()
): UserChartConfig {
    return mergeSections(
        base = mergeSections(base, first, firstSections),
        update = second,
        sections = secondSections
    )
}
}
