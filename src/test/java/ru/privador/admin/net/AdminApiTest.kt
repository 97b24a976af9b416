/*
 * Calls AdminApi directly against fresh Backends. It checks dashboard, policies, geofences and
 * bulk commands, and the error text of a failed call.
 */
package ru.privador.admin.net

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.privador.Backends

/** The API calls that no screen makes, answered from the stand-in's state. */
class AdminApiTest {
    @Test
    fun dashboardPoliciesGeofencesAndBulkCommandAnswerFromServerState() = Backends().use { b ->
        val (redeemed, _) = b.enrollDevice()
        runBlocking {
            assertEquals(1, b.admin.dashboard()["devices_total"]!!.jsonPrimitive.int)
            assertEquals(listOf("pol-base", "pol-kiosk"), b.admin.listPolicies().map { it.id })
            assertEquals(2, b.admin.listGeofences().size)

            // One real device and one unknown id: the bulk call reports 1 created and 1 failed,
            // with the error beginning with the missing id.
            val result = b.admin.bulkCommand(listOf(redeemed.deviceId, "missing"), "reboot")
            assertEquals(1, result.created)
            assertEquals(1, result.failed)
            assertTrue(result.errors.single().startsWith("missing"))
            assertEquals(listOf("reboot"), b.admin.deviceCommands(redeemed.deviceId).map { it.type })
            // The reboot just created is the one pending command the KPI counts.
            assertEquals(1, b.admin.dashboardKPI().commandsPending)
        }
    }

    @Test
    fun failedCallThrowsWithOperationAndStatus() = Backends().use { b ->
        val error = runCatching { runBlocking { b.admin.getDevice("missing") } }.exceptionOrNull()
        // Errors read as operation name, then HTTP status, e.g. getDevice: HTTP 404.
        assertTrue(error?.message, error?.message!!.startsWith("getDevice: HTTP 404"))
    }
}
