package app.evrolin

import kotlinx.serialization.Serializable

/**
 * The backend's failure envelope - `{error, message, fields:[{field,message}]}`.
 * `fields` carries per-field errors.
 */
@Serializable
data class ApiErrorBody(
    val error: String? = null,
    val message: String? = null,
    val fields: List<FieldError> = emptyList(),
)
