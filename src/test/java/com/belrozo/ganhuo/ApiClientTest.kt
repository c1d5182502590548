/*
 * Drives ApiClient directly against the stub server. It covers per-line load and unload on one
 * order, their undo calls, the start-delivery check, and the errors for a missing or rejected
 * token. failure() turns an expected ApiException into its message, so one assertEquals can
 * compare the server's text.
 */
package com.belrozo.ganhuo

import com.belrozo.ganhuo.api.ApiClient
import com.belrozo.ganhuo.api.ApiException
import com.belrozo.ganhuo.api.OrderDetail
import com.belrozo.ganhuo.data.Session
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer

/** The ApiClient calls that no screen makes: per-line load and unload, their undo, start. */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    @Before
    fun seed() = StubServer.reset()

    /**
     * Returns the message of the ApiException that call throws. A call that returns normally fails
     * the test; the trailing return null exists only for the compiler, since fail throws.
     */
    private suspend fun failure(call: suspend () -> Unit): String? {
        try {
            call()
        } catch (e: ApiException) {
            return e.message
        }
        fail("no ApiException")
        return null
    }

    private fun OrderDetail.line(id: Int) = lines.first { it.id == id }

    @Test
    fun perLineLoadUnloadUndoAndStart() = runBlocking {
        ApiClient.login("delivery", "delivery123")
        // Order 103 is ready with lines 6 and 8 to ship (7 is short).
        assertTrue(ApiClient.loadLine(103, 6).line(6).loadConfirmed)
        assertTrue(!ApiClient.undoLoadLine(103, 6).line(6).loadConfirmed)
        ApiClient.loadLine(103, 8)
        assertEquals("还有 1 行未装车", failure { ApiClient.startDelivery(103) })
        ApiClient.loadLine(103, 6)
        assertEquals("delivering", ApiClient.startDelivery(103).deliveryStatus)
        assertTrue(ApiClient.unloadLine(103, 8).line(8).unloadConfirmed)
        assertTrue(!ApiClient.undoUnloadLine(103, 8).line(8).unloadConfirmed)
    }

    @Test
    fun requestsWithoutAValidTokenFail() = runBlocking {
        // No login has happened in this test, so the first refusal is for a missing token; a token
        // the server does not know gets the second message.
        assertEquals("未登录", failure { ApiClient.pickList() })
        Session.token = "stale"
        assertEquals("登录已失效，请重新登录", failure { ApiClient.pickList() })
    }
}
