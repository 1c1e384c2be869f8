/*
 * Merges a saved chart preset into chart settings. createPresetSource gives a ChartPresentation
 * two closures over the preset, so whenever a primary or secondary config is passed in, the
 * preset's appearance fields are laid over it. applyPreset instead rebuilds a whole
 * BacktestChartConfig from the preset. The primary overlay starts from the current config and
 * swaps in only styling fields. The secondary overlay takes indicator settings from the preset but
 * keeps the current indicator periods.
 */
@file:JvmName("BacktestChartPresets")

package quant.chan.client.screen.backtest

import chan.client.chart.ChartConfigPresetContent
import chan.client.chart.ChartPresentation
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartConfig

/**
 * Nothing is applied here. The returned closures capture content and run the overlay later against
 * whatever config they receive, so one preset can restyle configs that change between calls.
 */
fun createPresetSource(content: ChartConfigPresetContent): ChartPresentation {
    return ChartPresentation(
        primaryStyle = { primaryChartConfig ->
            applyPrimaryPreset(
                content = content,
                config = primaryChartConfig,
            )
        },
        secondaryStyle = { secondaryChartConfig ->
            applySecondaryPreset(
                content = content,
                config = secondaryChartConfig,
            )
        },
    )
}

/**
 * Starts from the preset rather than from config. content.secondary is used unchanged, and every
 * primary field comes from content.primary except calculationEngine, which is kept from the
 * current config so a preset never swaps the engine.
 */
fun applyPreset(
    content: ChartConfigPresetContent,
    config: BacktestChartConfig,
): BacktestChartConfig {
    return BacktestChartConfig.fromChartConfig(
        content.primary.copy(calculationEngine = config.primary.calculationEngine),
        content.secondary,
    )
}

/**
 * Fields not named here stay as they are in config, and the nested copies do the same inside pen,
 * segment, both pivots and trend. Only colors, line widths, label and border settings and the
 * listed visibility flags come from the preset.
 */
private fun applyPrimaryPreset(
    content: ChartConfigPresetContent,
    config: PrimaryChartConfig,
): PrimaryChartConfig {
    return config.copy(
        lineType = content.primary.lineType,
        gridBackgroundVisible = content.primary.gridBackgroundVisible,
        gridBackgroundLineColor = content.primary.gridBackgroundLineColor,
        scaleVisible = content.primary.scaleVisible,
        axisLabelPosition = content.primary.axisLabelPosition,
        crosshair = content.primary.crosshair,
        lastPriceLine = content.primary.lastPriceLine,
        pen = config.pen.copy(
            color = content.primary.pen.color,
            lineWidth = content.primary.pen.lineWidth,
            textLabelVisible = content.primary.pen.textLabelVisible,
        ),
        segment = config.segment.copy(
            color = content.primary.segment.color,
            lineWidth = content.primary.segment.lineWidth,
            textLabelVisible = content.primary.segment.textLabelVisible,
        ),
        penPivot = config.penPivot.copy(
            color = content.primary.penPivot.color,
            borderColor = content.primary.penPivot.borderColor,
            borderLineWidth = content.primary.penPivot.borderLineWidth,
        ),
        segmentPivot = config.segmentPivot.copy(
            color = content.primary.segmentPivot.color,
            borderColor = content.primary.segmentPivot.borderColor,
            borderLineWidth = content.primary.segmentPivot.borderLineWidth,
        ),
        trend = config.trend.copy(
            showLabels = content.primary.trend.showLabels,
            color = content.primary.trend.color,
            lineWidth = content.primary.trend.lineWidth,
        ),
    )
}

/**
 * The indicator configs work the other way round. MACD, KDJ and RSI start from the preset, and
 * only their periods are copied back from config, so a current difPeriod of 12 survives a preset
 * holding 9. Volume starts from config and takes only its three scale fields from the preset.
 */
private fun applySecondaryPreset(
    content: ChartConfigPresetContent,
    config: SecondaryChartConfig,
): SecondaryChartConfig {
    return config.copy(
        gridBackgroundVisible = content.secondary.gridBackgroundVisible,
        scaleVisible = content.secondary.scaleVisible,
        macdIndicatorConfig = content.secondary.macdIndicatorConfig.copy(
            difPeriod = config.macdIndicatorConfig.difPeriod,
            deaPeriod = config.macdIndicatorConfig.deaPeriod,
            macdPeriod = config.macdIndicatorConfig.macdPeriod,
        ),
        kdjIndicatorConfig = content.secondary.kdjIndicatorConfig.copy(
            rsvPeriod = config.kdjIndicatorConfig.rsvPeriod,
            kPeriod = config.kdjIndicatorConfig.kPeriod,
            dPeriod = config.kdjIndicatorConfig.dPeriod,
        ),
        rsiIndicatorConfig = content.secondary.rsiIndicatorConfig.copy(
            rsi1Period = config.rsiIndicatorConfig.rsi1Period,
            rsi2Period = config.rsiIndicatorConfig.rsi2Period,
            rsi3Period = config.rsiIndicatorConfig.rsi3Period,
        ),
        timeVisible = content.secondary.timeVisible,
        volumeIndicatorConfig = config.volumeIndicatorConfig.copy(
            showVolumeScale = content.secondary.volumeIndicatorConfig.showVolumeScale,
            volumeScaleSteps = content.secondary.volumeIndicatorConfig.volumeScaleSteps,
            volumeScalePadding = content.secondary.volumeIndicatorConfig.volumeScalePadding,
        ),
    )
}
