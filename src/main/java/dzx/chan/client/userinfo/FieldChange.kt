/*
 * Represents field events: a named field's new value, focus, blur or reset.
 */
package dzx.chan.client.userinfo

sealed class FieldChange {
    data class ValueChange(val field: String, val value: String) : FieldChange()

    object Focus : FieldChange()

    object Blur : FieldChange()

    object Reset : FieldChange()
}
