package rs.socket.demo.data

/**
 * Callbacks from a DeviceSocket; calls from the read loop arrive on the socket's own thread.
 */
interface OnSocketEventReceived {
    fun onMessageReceive(data: ByteArray)
    fun onConnectionStateChanged(state: Boolean)
    fun onErrorReceive(e: Exception)
}
