/*
 * Checks that PairingPayloadCodec.decode accepts a JSON payload holding an https origin and a
 * pairing code, trimming the code, and returns Invalid for anything that cannot be used to pair.
 */
package com.dalrerex.scheduleapp.server

import com.dalrerex.scheduleapp.data.remote.PairingPayloadCodec
import com.dalrerex.scheduleapp.data.remote.PairingPayloadResult
import org.junit.Assert.assertEquals
import org.junit.Test

class PairingPayloadCodecTest {
    @Test
    fun readsOriginAndCodeAndRefusesWhatCannotPair() {
        // Spaces around the payload and inside the code's quotes are tolerated; the code comes
        // back trimmed.
        val valid = PairingPayloadCodec.decode(""" {"base_url":"https://10.0.0.5:8444","pairing_code":" AB12 "} """)
        assertEquals("https://10.0.0.5:8444", (valid as PairingPayloadResult.Valid).payload.baseUrl.origin)
        assertEquals("AB12", valid.payload.pairingCode)
        // Refused in turn: a bare code that is not JSON, a plain http URL, a URL with a path, a
        // blank code and a missing code. Each input doubles as its assertion message.
        listOf(
            "AB12",
            """{"base_url":"http://10.0.0.5","pairing_code":"AB12"}""",
            """{"base_url":"https://10.0.0.5/api","pairing_code":"AB12"}""",
            """{"base_url":"https://10.0.0.5","pairing_code":"  "}""",
            """{"base_url":"https://10.0.0.5"}""",
        ).forEach { assertEquals(it, PairingPayloadResult.Invalid, PairingPayloadCodec.decode(it)) }
    }
}
