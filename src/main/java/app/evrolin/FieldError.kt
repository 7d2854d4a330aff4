/*
 * Serializable pair of a field name and a message text.
 */
package app.evrolin

import kotlinx.serialization.Serializable

@Serializable
data class FieldError(val field: String, val message: String)
