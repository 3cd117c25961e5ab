/*
 * Pins the tunnel's wire format and its small codecs. A frame is one type byte, a 4-byte
 * big-endian length and the payload, and reading it back must restore the bytes exactly. Bad
 * lengths are refused before any allocation. A clean end gives null, while a cut inside a frame
 * throws EOFException. The handshake JSON and the IPv4 helpers are checked for omitted, defaulted
 * and rejected values.
 */
package com.garvafen.vpn.net

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProtocolTest {

    /**
     * Takes Ints so that bytes such as 0xFF can be written without casts.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
    /**
     * Decodes one frame from exactly these bytes.
     */
    private fun read(vararg b: Int) = FrameProtocol.readFrame(ByteArrayInputStream(bytes(*b)))

    @Test
    fun framesRoundTripWithExactHeaderAndCleanEnd() {
        val out = ByteArrayOutputStream()
        val payload = ByteArray(300) { it.toByte() }
        FrameProtocol.writeFrame(out, FrameType.DATA, payload)
        FrameProtocol.writeFrame(out, FrameType.PING, ByteArray(0))
        val wire = out.toByteArray()
        // 300 payload bytes plus a 5-byte header, then a PING with a 5-byte header only, make 310
        // bytes.
        assertEquals(305 + 5, wire.size)
        // Type 0x03, then the length 300 written big-endian as 0x0000012C.
        assertArrayEquals(bytes(0x03, 0x00, 0x00, 0x01, 0x2C), wire.copyOf(5))
        assertArrayEquals(bytes(0x04, 0, 0, 0, 0), wire.copyOfRange(305, 310))

        val input = ByteArrayInputStream(wire)
        val data = FrameProtocol.readFrame(input)!!
        assertEquals(FrameType.DATA, data.type)
        assertArrayEquals(payload, data.payload)
        val ping = FrameProtocol.readFrame(input)!!
        assertEquals(FrameType.PING, ping.type)
        assertEquals(0, ping.payload.size)
        // Input that ends exactly on a frame boundary gives null rather than an error.
        assertNull(FrameProtocol.readFrame(input))

        // An unknown code keeps its raw value with a null type, and its payload is still consumed,
        // so the stream stays aligned.
        val unknown = read(0x7F, 0, 0, 0, 1, 0x41)!!
        assertNull(unknown.type)
        assertEquals(0x7F, unknown.code)
        assertArrayEquals(bytes(0x41), unknown.payload)
    }

    @Test
    fun readFrameRejectsBadLengthAndTruncation() {
        // Oversized length is refused before allocating/reading, so no payload bytes are needed.
        assertThrows(ProtocolException::class.java) { read(0x03, 0xFF, 0xFF, 0xFF, 0xFF) }
        // A length of 0x00010001 (65,537) is also refused as too large.
        assertThrows(ProtocolException::class.java) { read(0x03, 0x00, 0x01, 0x00, 0x01) }
        // The header promises 4 bytes but only 2 follow. Two header bytes with no more also end in
        // EOFException, unlike empty input.
        assertThrows(EOFException::class.java) { read(0x03, 0, 0, 0, 4, 1, 2) }
        assertThrows(EOFException::class.java) { read(0x03, 0, 0) }
    }

    @Test
    fun writeFrameRefusesOversizedPayloadWithoutWriting() {
        val out = ByteArrayOutputStream()
        assertThrows(ProtocolException::class.java) {
            FrameProtocol.writeFrame(out, FrameType.DATA, ByteArray(FrameProtocol.MAX_PAYLOAD + 1))
        }
        // The size check runs before any header byte is written.
        assertEquals(0, out.size())
        FrameProtocol.writeFrame(out, FrameType.DATA, ByteArray(FrameProtocol.MAX_PAYLOAD))
        // Exactly MAX_PAYLOAD is still accepted.
        assertEquals(FrameProtocol.MAX_PAYLOAD + 5, out.size())
    }

    @Test
    fun encodeOmitsNullOptionalFields() {
        // The arguments are token and version, then wantIP and clientID. Null optional fields are
        // left out instead of being written as JSON null.
        val bare = JSONObject(String(HandshakeCodec.encode(AuthRequest(token = "t1", version = 3))))
        assertEquals("t1", bare.getString("token"))
        assertEquals(3, bare.getInt("version"))
        assertFalse(bare.has("wantIP"))
        assertFalse(bare.has("clientID"))
        val full = JSONObject(String(HandshakeCodec.encode(AuthRequest("t", 1, "10.8.0.9", "c1"))))
        assertEquals("10.8.0.9", full.getString("wantIP"))
        assertEquals("c1", full.getString("clientID"))
    }

    @Test
    fun decodeResponseDefaultsAndSkipsEmptyValues() {
        // An empty object decodes to ok false, null strings, no DNS entries and an MTU of 0.
        val empty = HandshakeCodec.decodeResponse("{}".toByteArray())
        assertEquals(AuthResponse(false, null, null, null, null, emptyList(), 0, null), empty)
        val json = """{"ok":true,"message":"","assignedIP":"10.8.0.2","netmask":"",
            "gateway":"","sessionID":"","mtu":1400,"dns":["1.1.1.1","","8.8.8.8"]}"""
        val r = HandshakeCodec.decodeResponse(json.toByteArray())
        // Empty strings become null, and empty DNS entries are dropped while the order of the
        // others is kept.
        assertEquals(
            AuthResponse(true, null, "10.8.0.2", null, null, listOf("1.1.1.1", "8.8.8.8"), 1400, null),
            r,
        )
        // Invalid JSON surfaces as ProtocolException.
        assertThrows(ProtocolException::class.java) {
            HandshakeCodec.decodeResponse("not json".toByteArray())
        }
    }

    @Test
    fun maskAndPrefixConvertBothWays() {
        for ((p, m) in listOf(24 to "255.255.255.0", 0 to "0.0.0.0", 32 to "255.255.255.255")) {
            assertEquals(m, IpUtils.prefixToMask(p))
            assertEquals(p, IpUtils.maskToPrefix(m))
        }
        // Prefixes outside 0..32 are clamped to the nearest end.
        assertEquals("0.0.0.0", IpUtils.prefixToMask(-5))
        assertEquals("255.255.255.255", IpUtils.prefixToMask(40))
        // Non-contiguous masks, null, three-part addresses and octets above 255 give null.
        for (bad in listOf("255.0.255.0", null, "1.2.3", "256.0.0.0")) {
            assertNull(bad, IpUtils.maskToPrefix(bad))
        }
    }

    @Test
    fun isIpv4LiteralChecksEachPart() {
        assertTrue(IpUtils.isIpv4Literal("10.8.0.2"))
        // Leading zeros, octets above 255, too few parts and empty parts are all rejected.
        for (bad in listOf("010.0.0.1", "10.0.0.256", "10.0.1", "10..0.1")) {
            assertFalse(bad, IpUtils.isIpv4Literal(bad))
        }
    }
}
