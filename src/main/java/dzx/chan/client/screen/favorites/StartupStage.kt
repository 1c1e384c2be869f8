/*
 * The startup stages in order, from idle through loading favorites to completion.
 */
package dzx.chan.client.screen.favorites

enum class StartupStage {
    IDLE, LOADING_FAVORITES, COMPLETED,
}
