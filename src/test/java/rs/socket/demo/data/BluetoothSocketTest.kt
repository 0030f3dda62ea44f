/*
 * Tests BluetoothSocket, which connects to a device by address, runs a read loop as a thread, and
 * reports bytes, connection state and errors to an OnSocketEventReceived listener. The listener
 * here records events into thread-safe lists and volatile fields, because callbacks run on the
 * socket's thread while the test thread polls them. rfcomm is the shadowed socket handed out for
 * the same device, so tests feed its input stream and inspect its state.
 */
package rs.socket.demo.data

import android.bluetooth.BluetoothAdapter
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.socket.demo.Host

@RunWith(RobolectricTestRunner::class)
class BluetoothSocketTest {
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val address = "00:11:22:33:44:55"
    private val rfcomm by lazy {
        adapter.getRemoteDevice(address)
            .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
    }

    private val states = CopyOnWriteArrayList<Boolean>()
    private val errors = CopyOnWriteArrayList<Exception>()
    @Volatile private var received = ByteArray(0)
    @Volatile private var interruptOnReceive = false
    private val socket = BluetoothSocket(object : OnSocketEventReceived {
        override fun onMessageReceive(data: ByteArray) {
            // copyOf gives the test a snapshot that each later callback replaces whole.
            received = data.copyOf()
            // Interrupting the socket's own thread from inside the callback is how
            // anInterruptedReadLoopEnds makes the loop see an interrupt.
            if (interruptOnReceive) Thread.currentThread().interrupt()
        }

        override fun onConnectionStateChanged(state: Boolean) {
            states.add(state)
        }

        override fun onErrorReceive(e: Exception) {
            errors.add(e)
        }
    }, adapter)

    @Before
    fun permissions() = Host.grantRuntimePermissions()

    @Test
    fun disconnectClosesTheSocketAndTellsTheListener() {
        socket.connect(address)
        assertTrue(socket.getConnectionState())

        socket.disconnect()
        assertFalse(rfcomm.isConnected)
        assertFalse(socket.getConnectionState())
        assertEquals(listOf(true, false), states)
    }

    @Test
    fun readsPast8192BytesGrowTheBufferAndKeepEarlierOnes() {
        socket.connect(address)
        // 9000 bytes is more than one 8192-byte buffer. The test therefore waits until the
        // listener sees a 16384-byte array, twice 8192, whose first 9000 bytes match what was sent
        // and whose remaining 7384 bytes are zero.
        val sent = ByteArray(9000) { (it % 251).toByte() }
        shadowOf(rfcomm).inputStreamFeeder.write(sent)

        val end = System.currentTimeMillis() + 5000
        while (received.size < 16384 || !received.copyOf(9000).contentEquals(sent)) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
        assertEquals(16384, received.size)
        assertArrayEquals(ByteArray(16384 - 9000), received.copyOfRange(9000, 16384))
    }

    @Test
    fun aStreamClosedByTheDeviceEndsTheReadLoopWithAnError() {
        // Closing the feeder before connect means the first read hits end of stream. The thread
        // must end within five seconds, having reported exactly one error.
        shadowOf(rfcomm).inputStreamFeeder.close()
        socket.connect(address)
        socket.join(5000)
        assertFalse(socket.isAlive)
        assertEquals(1, errors.size)
    }

    @Test
    fun anInterruptedReadLoopEnds() {
        interruptOnReceive = true
        shadowOf(rfcomm).inputStreamFeeder.apply { write(1); close() }
        socket.connect(address)
        socket.join(5000)
        assertFalse(socket.isAlive)
    }
}
