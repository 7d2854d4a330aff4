package app.evrolin.drive

/** A Drive call that did not work. */
class DriveException(
    message: String,
    /** True when Drive has to be connected again before calls can succeed. */
    val needsReconnect: Boolean = false,
) : Exception(message)
