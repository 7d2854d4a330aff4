/*
 * Shows a form for signing in to an EvroLin account or creating one, with an optional field for
 * choosing the server. Input is held in Compose state: most of it uses rememberSaveable, but
 * password, busy and failure use plain remember and reset when the activity is recreated.
 * Submitting copies the server into the shared Hello.api and calls login or register on a
 * coroutine. The busy flag blocks overlapping requests, and a caught ApiException drives both the
 * per-field errors and the general error line.
 */
package app.evrolin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import app.evrolin.Hello
import app.evrolin.ApiException

import kotlinx.coroutines.launch

/**
 * Lets the caller sign in with an existing account or create a new one.
 */
@Composable
fun SignInScreen() {
    val scope = rememberCoroutineScope()
    // This flag picks which API call submit makes, whether the name field appears, and every
    // mode-specific label and icon.
    var registering by rememberSaveable { mutableStateOf(false) }
    var showServer by rememberSaveable { mutableStateOf(false) }
    var fullName by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // The field starts from the API's current base URL, which submit overwrites, so it reflects
    // the last server used.
    var server by rememberSaveable { mutableStateOf(Hello.api.baseUrl) }
    var busy by remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf<ApiException?>(null) }

    fun submit() {
        // Returns early while a request is running, so this screen starts only one login or
        // register call at a time.
        if (busy) return
        busy = true
        // Clears the previous error before the new attempt, so stale field errors vanish while
        // waiting.
        failure = null
        scope.launch {
            try {
                // Assigning the shared client's base URL here means the typed server stays in
                // effect after this call, whether or not it succeeds.
                Hello.api.baseUrl = server
                if (registering) Hello.api.register(fullName, email, password)
                else Hello.api.login(email, password)
            } catch (error: ApiException) {
                // Only ApiException is stored for display, and the finally block below clears busy
                // whatever the outcome.
                failure = error
            } finally {
                // Runs on success, failure and cancellation alike, so the button and its label
                // always leave the waiting state.
                busy = false
            }
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // Applying imePadding before verticalScroll keeps the lower fields and button reachable
        // while the keyboard is open.
        Column(
            modifier = Modifier
                .systemBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Spacer(Modifier.height(24.dp))

        Icon(
            imageVector = Icons.Filled.Call,
            contentDescription = null,
            tint = CallGreen,
            modifier = Modifier.size(44.dp),
        )
        Text("EvroLin", style = MaterialTheme.typography.headlineLarge)
        Text(
            if (registering) "Create your account"
            else "Sign in to make and take calls",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
        )

        Spacer(Modifier.height(8.dp))

        if (registering) {
            // Each field error comes from the stored failure and is null when there is none.
            Field("Your name", fullName, { fullName = it }, error = failure?.fieldError("fullName"))
        }
        Field(
            "Email address", email, { email = it },
            error = failure?.fieldError("email"),
            keyboardType = KeyboardType.Email,
        )
        Field(
            "Password", password, { password = it },
            error = failure?.fieldError("password"),
            hint = if (registering) "At least 10 characters, with a number or symbol" else null,
            password = true,
        )
        if (showServer) {
            Field(
                "Server", server, { server = it },
                hint = "Where the EvroLin server runs, such as https://calls.example",
                keyboardType = KeyboardType.Uri,
            )
        }

        // Field-specific errors show under their fields; only general ones show here.
        ErrorText(failure?.takeIf { it.fields.isEmpty() }?.message)

        Button(
            onClick = ::submit,
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Icon(
                if (registering) Icons.Filled.PersonAdd else Icons.AutoMirrored.Filled.Login,
                contentDescription = null,
            )
            Text(
                text = when {
                    // Busy is checked first, so the waiting text replaces either mode label.
                    busy -> "Please wait..."
                    registering -> "Create account"
                    else -> "Sign in"
                },
                modifier = Modifier.padding(start = 8.dp),
            )
        }

        // Clearing the failure on a mode switch keeps errors from one mode from showing against
        // the other mode's fields.
        TextButton(
            onClick = { registering = !registering; failure = null },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Icon(
                if (registering) Icons.AutoMirrored.Filled.Login else Icons.Filled.PersonAdd,
                contentDescription = null,
            )
            Text(
                if (registering) "I already have an account" else "Create an account",
                modifier = Modifier.padding(start = 8.dp),
            )
        }

        // showServer is only ever set to true, so once the server field appears this screen offers
        // no way to hide it.
        if (!showServer) {
            TextButton(onClick = { showServer = true }, modifier = Modifier.fillMaxWidth()) {
                Text("Use a different server")
            }
        }
        }
    }
}
