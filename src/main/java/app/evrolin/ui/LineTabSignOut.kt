package app.evrolin.ui

import android.content.Context

import app.evrolin.Hello

/** Sign this phone out. */
private suspend fun lineTabSignOut(context: Context) {
    // Forwards the context only; all sign-out work happens in Hello.signOut.
    Hello.signOut(context)
}
