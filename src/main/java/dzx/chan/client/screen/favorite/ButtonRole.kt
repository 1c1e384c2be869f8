/*
 * Names the two roles a button can take: primary or secondary.
 */
package dzx.chan.client.screen.favorite

enum class ButtonRole {
    PRIMARY,
    SECONDARY,
}
