/*
 * Base for a socket that reads on its own thread. A subclass's connect sets isConnected and calls
 * start(). run() then reads up to 512 bytes at a time from getInputStream into a growing buffer
 * and passes that buffer to the listener. The loop ends on interrupt, a null stream, or an
 * IOException, and each case clears isConnected.
 */
package rs.socket.demo.data

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer

abstract class DeviceSocket(val eventListener: OnSocketEventReceived): Thread() {

    protected var isConnected = false

    abstract fun connect(address: String)
    @Throws(IOException::class)
    abstract fun disconnect()

    @Throws(IOException::class)
    abstract fun getInputStream(): InputStream?
    @Throws(IOException::class)
    abstract fun getOutputStream(): OutputStream?
    abstract fun getConnectionState(): Boolean

    /**
     * Collects every byte read since the thread started; it is never cleared here.
     */
    private var byteBuffer: ByteBuffer = ByteBuffer.allocate(8192)

    override fun run() {
        super.run()
        val buffer = ByteArray(512)
        while (!isInterrupted && isConnected) {
            try {
                val input = getInputStream()
                if(input != null) {
                    val size = input.read(buffer)
                    // -1 means the device closed the connection, which ends the loop as an error.
                    if (size < 0) throw IOException("Connection closed")
                    put(buffer, size)
                    // Passes the whole backing array, whose length is the capacity, so it holds
                    // all bytes read so far followed by zeros from allocation.
                    eventListener.onMessageReceive(byteBuffer.array())
                }
                else {
                    isConnected = false
                    eventListener.onConnectionStateChanged(false)
                }
            } catch (e: IOException) {
                // This path reports only the error; unlike the null-stream branch, it sends no
                // state change.
                eventListener.onErrorReceive(e)
                isConnected = false
            }
        }
    }

    private fun put(data: ByteArray, size: Int) {
        // Grows by 8192 bytes. For example, position 8000 and a 300-byte read give 8300 >= 8192,
        // so a 16384-byte buffer is made and the 8000 bytes are copied. The copy leaves its
        // position at 8000, so the new data is appended after them.
        if(byteBuffer.position() + size >= byteBuffer.capacity()) {
            val temp = ByteBuffer.allocate(byteBuffer.capacity() + 8192)
            temp.put(byteBuffer.array(), 0, byteBuffer.position())
            byteBuffer = temp
        }
        byteBuffer.put(data, 0, size)
    }
}
