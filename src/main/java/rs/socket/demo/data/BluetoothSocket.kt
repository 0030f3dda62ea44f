package rs.socket.demo.data

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

/**
 * BLUETOOTH_CONNECT is requested in MainActivity on API 31+.
 */
@SuppressLint("MissingPermission")
class BluetoothSocket constructor(eventListener: OnSocketEventReceived, val btAdapter: BluetoothAdapter): DeviceSocket(eventListener) {

    private var socket: android.bluetooth.BluetoothSocket? = null

    override fun connect(address: String) {
        val device = btAdapter.getRemoteDevice(address)
        try {
            // Standard Serial Port Profile UUID. connect() blocks, and a failure goes to the
            // listener instead of being thrown.
            // It is kept before connecting, so that disconnect() also closes a socket that failed.
            socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
            socket?.connect()
            // The read loop in run() hands what the device sends to the listener.
            isConnected = true
            start()
            eventListener.onConnectionStateChanged(true)
        } catch (e: Exception) {
            eventListener.onErrorReceive(e)
            eventListener.onConnectionStateChanged(false)
        }
    }

    @Throws(IOException::class)
    override fun disconnect() {
        socket?.close()
        eventListener.onConnectionStateChanged(false)
    }

    @Throws(IOException::class)
    override fun getInputStream(): InputStream? {
        return socket?.inputStream
    }

    @Throws(IOException::class)
    override fun getOutputStream(): OutputStream? {
        return socket?.outputStream
    }

    override fun getConnectionState(): Boolean {
        // False until a socket has been created.
        return socket?.isConnected ?: false
    }
}
