/*
 * Exercises BluetoothFragment inside MainActivity with Robolectric: picking a bonded device from a
 * dialog, connecting over the shadowed RFCOMM socket, choosing a code page, sending text and
 * files, and receiving bytes. start() grants everything and bonds only the first device before the
 * activity is built. Connecting and reading run off the main thread, so waitUntil polls a
 * condition for up to five seconds and idles the main looper between checks so posted UI work
 * runs. The test reads what the app wrote from the socket's output sink and writes incoming bytes
 * to its input feeder.
 */
package rs.socket.demo.ui

import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.io.IOException
import java.nio.charset.Charset
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import rs.socket.demo.Host
import rs.socket.demo.MainActivity
import rs.socket.demo.R
import rs.socket.demo.TEMP_FOLDER

@RunWith(RobolectricTestRunner::class)
class BluetoothFragmentTest {
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val first: BluetoothDevice = adapter.getRemoteDevice("00:11:22:33:44:55")
    private val second: BluetoothDevice = adapter.getRemoteDevice("66:77:88:99:AA:BB")
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity

    /** The one RFCOMM socket that Robolectric's device hands out, to the app and to the test. */
    private val rfcomm by lazy {
        first.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
    }
    private val deviceSocket get() = shadowOf(rfcomm)

    @Before
    fun start() {
        Host.addStorage()
        Host.grantRuntimePermissions()
        Host.allFilesAccess(true)
        shadowOf(first).setName("HC-05")
        shadowOf(second).setName("HC-06")
        shadowOf(adapter).setBondedDevices(setOf(first))
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
    }

    @After
    fun stop() {
        // closingTheScreenClosesTheConnection destroys the activity itself, so teardown only
        // drives the lifecycle when that has not happened.
        if (!activity.isDestroyed) controller.pause().stop().destroy()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        // Each pass sleeps 10 ms, then idles the main looper. check throws "timed out" once five
        // seconds have passed.
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            idle()
        }
    }

    private fun click(id: Int) {
        activity.findViewById<Button>(id).performClick()
        idle()
    }

    private fun press(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        idle()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun deviceList() =
        ShadowAlertDialog.getLatestAlertDialog().findViewById<RecyclerView>(R.id.bluetooth_recycler_list)

    private fun deviceRows(): List<Pair<String, String>> {
        val list = deviceList()
        // Reads the name and address shown in each row. findViewHolderForAdapterPosition gives
        // null for a row that is not laid out, which !! turns into a test failure.
        return (0 until list.adapter!!.itemCount).map {
            val row = list.findViewHolderForAdapterPosition(it)!!.itemView
            row.findViewById<TextView>(R.id.name_bt_title).text.toString() to
                row.findViewById<TextView>(R.id.mac_bt_title).text.toString()
        }
    }

    /** Opens the device list and taps the row of [device]. */
    private fun tap(device: BluetoothDevice) {
        click(R.id.select_device_btn)
        // For an address missing from the list, indexOfFirst gives -1, and the null holder then
        // fails at !!.
        val row = deviceRows().indexOfFirst { it.second == device.address }
        deviceList().findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        idle()
    }

    private fun connect() {
        tap(first)
        // Connecting happens off the main thread, so this waits until the shared socket reports
        // connected.
        waitUntil { rfcomm.isConnected }
    }

    private fun selectCodePage(name: String) {
        click(R.id.select_code_page_btn)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<EditText>(R.id.code_page_name).setText(name)
        press(dialog, AlertDialog.BUTTON_POSITIVE)
    }

    private fun received(count: Int): ByteArray {
        val sink = deviceSocket.outputStreamSink
        // Waits until the app has written at least count bytes to the socket, then reads that
        // many.
        waitUntil { sink.available() >= count }
        return ByteArray(count).also { sink.read(it) }
    }

    @Test
    fun deviceListShowsTheBondedDevicesAndCancels() {
        click(R.id.select_device_btn)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.select_device), shadowOf(dialog).title)
        assertEquals(listOf("HC-05" to "00:11:22:33:44:55"), deviceRows())

        press(dialog, AlertDialog.BUTTON_NEGATIVE)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun tappingARowConnectsToThatDeviceEvenWhenBondedLater() {
        // The second device is bonded only after start, yet tap finds its row, so the list shows
        // the bonds that exist when the dialog opens.
        shadowOf(adapter).setBondedDevices(setOf(first, second))
        tap(second)
        assertEquals(second.address, text(R.id.device_address))
        val connecting = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.connecting), shadowOf(connecting).title)

        waitUntil { rfcomm.isConnected && !connecting.isShowing }
    }

    @Test
    fun closingTheScreenClosesTheConnection() {
        connect()
        controller.pause().stop().destroy()
        assertFalse(rfcomm.isConnected)
    }

    @Test
    fun aFailedConnectShowsTheError() {
        // The shared socket is closed and set to throw on connect. The app's attempt then fails
        // with "refused", shown in out_text with an "[ERROR]: " prefix, and the connecting dialog
        // is dismissed.
        rfcomm.close()
        deviceSocket.setConnectException(IOException("refused"))
        tap(first)
        waitUntil { text(R.id.out_text) == "[ERROR]: refused" }
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun codePageDialogFiltersPicksAndSelects() {
        click(R.id.select_code_page_btn)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val search = dialog.findViewById<EditText>(R.id.code_page_name)
        val list = dialog.findViewById<ListView>(R.id.code_page_list)
        // The list starts with every available charset, in the order availableCharsets gives them.
        val all = Charset.availableCharsets().values.toList()
        assertEquals(all.size, list.count)

        search.setText("UTF-16")
        val utf16 = all.filter { it.name().contains("UTF-16") }
        assertEquals(utf16, (0 until list.count).map { list.getItemAtPosition(it) })
        // Filtering is case-sensitive: "utf" matches nothing, while "UTF-16" matches.
        search.setText("utf")
        assertEquals(0, list.count)
        search.setText("")
        assertEquals(all.size, list.count)

        // With "UTF-16L", the first match is UTF-16LE, and clicking it copies its name into the
        // search box.
        search.setText("UTF-16L")
        list.performItemClick(null, 0, 0)
        assertEquals("UTF-16LE", search.text.toString())
        press(dialog, AlertDialog.BUTTON_POSITIVE)
        assertEquals("UTF-16LE", text(R.id.code_page_view))

        // An empty or unknown name leaves the previous code page in place.
        selectCodePage("")
        assertEquals("UTF-16LE", text(R.id.code_page_view))
        selectCodePage("no-such-page")
        assertEquals("UTF-16LE", text(R.id.code_page_view))
    }

    @Test
    fun sendWritesTheTextAndCrlfInTheCodePage() {
        // Send is pressed once before any connection exists; the test only requires that this does
        // not throw.
        activity.findViewById<EditText>(R.id.out_text).setText("Да")
        click(R.id.send_btn)

        connect()
        selectCodePage("windows-1251")
        click(R.id.send_btn)
        // In windows-1251 the two letters take one byte each, followed by CR and LF.
        assertArrayEquals(byteArrayOf(0xC4.toByte(), 0xE0.toByte(), 0x0D, 0x0A), received(4))

        // Closing the sink makes the next write fail, and the app shows the connection_lost toast
        // with the device's name.
        deviceSocket.outputStreamSink.close()
        click(R.id.send_btn)
        assertEquals(activity.getString(R.string.connection_lost, "HC-05"), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun bytesFromTheDeviceAreReceived() {
        connect()
        deviceSocket.inputStreamFeeder.write("pong".toByteArray())
        // The app logs received data under tag "ZZ" with a "RECEIVE: " prefix.
        waitUntil { ShadowLog.getLogsForTag("ZZ").any { it.msg.startsWith("RECEIVE: pong") } }
    }

    @Test
    fun aFileCreatedInDocumentsIsSentOrTellsTheConnectionIsLost() {
        connect()
        // The file is written elsewhere and then moved into TEMP_FOLDER, so it arrives already
        // holding its text. The app sends that text plus CR LF, which is 4 bytes for "hi".
        val made = File.createTempFile("note", ".txt").apply { writeText("hi") }
        Files.move(made.toPath(), File(TEMP_FOLDER, "note.txt").toPath(), StandardCopyOption.REPLACE_EXISTING)
        assertEquals("hi\r\n", String(received(4)))

        deviceSocket.outputStreamSink.close()
        // With the sink closed, a new file in the folder triggers a send that fails, ending in the
        // connection_lost toast.
        File(TEMP_FOLDER, "other.txt").writeText("lost")
        waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.connection_lost, "HC-05") }
    }
}
