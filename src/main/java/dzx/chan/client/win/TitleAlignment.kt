/*
 * Lists the horizontal positions a title bar title can take.
 */
package dzx.chan.client.win

enum class TitleAlignment {
  Start,
  Center,
}
