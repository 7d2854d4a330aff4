package app.evrolin

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    @Before fun clean() = cleanApp()

    @Test
    fun anExpiredAccessTokenIsRefreshedOnceForSeveralCallers() = runBlocking {
        signUp()
        addLine()
        StandIns.api.expireAccessTokens()
        // Three calls meet the 401 together: a second refresh would spend a rotated token and fail.
        val replies = (1..3).map { async(Dispatchers.IO) { Hello.api.call<List<SipLine>>("GET", "/api/lines") } }.awaitAll()
        assertEquals(listOf(1, 1, 1), replies.map { it.size })
    }

    @Test
    fun attemptGivesNullOnSuccessAndTheMessageWhenARefusedRefreshSignsOut() = runBlocking {
        signUp()
        assertNull(attempt { Hello.api.call<List<SipLine>>("GET", "/api/lines") })
        StandIns.api.endSessions()
        assertEquals(
            "Your session has expired. Please sign in again.",
            attempt { Hello.api.call<List<SipLine>>("GET", "/api/lines") },
        )
        assertNull(Hello.api.user)
    }

    @Test
    fun errorsCarryTheServersMessageOrSayTheServerCannotBeReached() = runBlocking {
        signUp()
        val message = attempt { Hello.api.call<Unit>("GET", "/api/nothing-here") }
        assertEquals("There is nothing at /api/nothing-here.", message)
        Hello.api.baseUrl = "http://127.0.0.1:9"
        assertEquals("Unable to reach the server at http://127.0.0.1:9.", attempt { Hello.api.call<Unit>("GET", "/api/lines") })
    }
}
