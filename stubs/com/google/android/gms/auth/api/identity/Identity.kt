/*
 * Stand-in for Google's sign-in and authorization client (com.google.android.gms.auth.api.identity),
 * a sign-in service that can't be had here: plain, with the members GoogleDrive calls. authorize
 * answers with a consent PendingIntent until the host has granted consent (the result of the
 * consent sheet, made by [Identity.consentResult]), then with an access token; clearToken drops
 * the token so the next authorize hands out a fresh one.
 */
package com.google.android.gms.auth.api.identity

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object Identity {
    private const val GRANTED = "com.google.android.gms.auth.api.identity.GRANTED"
    internal var consented = false
    internal var token: String? = null
    private var issued = 0

    @JvmStatic fun getAuthorizationClient(context: Context) = AuthorizationClient(context.applicationContext)

    /** What the consent sheet hands back: [granted] or cancelled. */
    fun consentResult(granted: Boolean): Intent = Intent().putExtra(GRANTED, granted)

    internal fun grant(data: Intent?): String {
        if (data?.getBooleanExtra(GRANTED, false) != true) throw ApiException(Status(CommonStatusCodes.CANCELED))
        consented = true
        return currentToken()
    }

    internal fun currentToken() = token ?: "ya29.stand-in-${++issued}".also { token = it }

    /** Forgets the consent, as a fresh install would. */
    fun reset() {
        consented = false
        token = null
    }
}

class AuthorizationClient internal constructor(private val context: Context) {
    fun authorize(request: AuthorizationRequest): Task<AuthorizationResult> {
        if (Identity.consented) return Tasks.forResult(AuthorizationResult(Identity.currentToken(), null))
        val sheet = Intent("com.google.android.gms.auth.api.identity.CONSENT").setPackage(context.packageName)
        val consent = PendingIntent.getActivity(context, 0, sheet, PendingIntent.FLAG_IMMUTABLE)
        return Tasks.forResult(AuthorizationResult(null, consent))
    }

    fun getAuthorizationResultFromIntent(data: Intent?) = AuthorizationResult(Identity.grant(data), null)

    fun clearToken(request: ClearTokenRequest): Task<Void?> {
        if (Identity.token == request.token) Identity.token = null
        return Tasks.forResult(null)
    }
}

class AuthorizationResult internal constructor(val accessToken: String?, val pendingIntent: PendingIntent?) {
    fun hasResolution() = pendingIntent != null
}

class AuthorizationRequest private constructor(val requestedScopes: List<Scope>) {
    class Builder internal constructor() {
        private var scopes: List<Scope> = emptyList()
        fun setRequestedScopes(scopes: List<Scope>) = apply { this.scopes = scopes }
        fun build() = AuthorizationRequest(scopes)
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}

class ClearTokenRequest private constructor(val token: String?) {
    class Builder internal constructor() {
        private var token: String? = null
        fun setToken(token: String) = apply { this.token = token }
        fun build() = ClearTokenRequest(token)
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}
