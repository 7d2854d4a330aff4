package app.evrolin

/**
 * A structured backend failure. [status] is the status code, [code] the
 * `error` slug, and [fields] the per-field errors.
 */
class ApiException(
    message: String,
    val status: Int,
    val code: String? = null,
    val fields: List<FieldError> = emptyList(),
) : Exception(message) {
    /** The first field-level message for [field], or null if there is none. */
    fun fieldError(field: String): String? = fields.firstOrNull { it.field == field }?.message
}
