package app.evrolin.phone

import kotlinx.serialization.json.Json

/** How the phone's own stores (line credentials, queued reports) write JSON. */
internal val storeJson = Json { ignoreUnknownKeys = true }
