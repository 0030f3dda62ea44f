/*
 * Lets the user pick a bonded Bluetooth device, connect to it through a DeviceSocket on a
 * background thread, and send typed text encoded in a user-chosen charset. It also watches
 * TEMP_FOLDER and writes the bytes of each newly created file to the socket while connected.
 * onCreate loads the bonded devices and starts the observer, and onViewCreated wires the buttons.
 * Picking a device runs onListItemClick and then connectToDevice, which replaces the socket and
 * shows a connecting dialog that the socket callbacks close. Outside connectToDevice, each read of
 * the lateinit socket is guarded by an isInitialized check.
 */
package rs.socket.demo.ui

import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.FileObserver
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.io.File
import java.io.IOException
import java.nio.charset.Charset
import java.nio.file.Files

import rs.socket.demo.R
import rs.socket.demo.TEMP_FOLDER
import rs.socket.demo.data.BluetoothSocket
import rs.socket.demo.data.DeviceSocket
import rs.socket.demo.data.OnSocketEventReceived
import rs.socket.demo.ui.adapter.BluetoothDeviceAdapter

class BluetoothFragment : Fragment(), View.OnClickListener,
    OnSocketEventReceived {
    /**
     * Starts as the platform default charset and changes only through the code page dialog. It
     * encodes typed text in onClick, while file contents are sent as raw bytes.
     */
    private var currentCodePage = Charset.defaultCharset()
    /**
     * Snapshot of every charset the runtime reports, in the sorted map's order. It is the source
     * from which sortedCharset is refilled.
     */
    private val availableCharset = Charset.availableCharsets().values.toTypedArray()
    /**
     * The list the code page dialog shows. Its ArrayAdapter holds this same object, so it is
     * changed in place and then notifyDataSetChanged is called, never reassigned.
     */
    private var sortedCharset = mutableListOf<Charset>()

    /**
     * The device picked last. It is read only for its name in the connection-lost toast.
     */
    private var currentConnection: BluetoothDevice? = null
    private lateinit var bluetoothDialog: AlertDialog

    private lateinit var bluetoothManager: BluetoothManager
    /**
     * Loaded in onCreate and reloaded each time the device dialog opens, so adapter positions
     * passed to onListItemClick index the same list the dialog shows.
     */
    private lateinit var btList: List<BluetoothDevice>
    private lateinit var selectDeviceBtn: Button
    private lateinit var selectedDeviceView: EditText

    private lateinit var selectCodePageButton: Button
    private lateinit var codePageDialog: AlertDialog

    private lateinit var outText: EditText
    private lateinit var writeButton: Button

    private lateinit var currentCodePageTV: TextView

    private lateinit var connectionDialog: AlertDialog

    /**
     * Assigned only in connectToDevice, with a new instance for every device pick.
     */
    private lateinit var socket: DeviceSocket



    companion object {
        @JvmStatic fun newInstance() = BluetoothFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // bluetoothManager must be set before getBondedDevices runs on the next line, because that
        // method reads it.
        bluetoothManager = activity?.applicationContext?.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        btList = getBondedDevices()
        fileObserver.startWatching()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_bluetooth, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViews(view)
    }

    /**
     * The socket is disconnected only if a device was ever picked. Otherwise it was never
     * assigned.
     */
    override fun onDestroy() {
        super.onDestroy()
        fileObserver.stopWatching()
        if (this::socket.isInitialized) socket.disconnect()
    }

    /**
     * Fills the lateinit view fields. onClick, the dialogs and the callbacks assume this has run.
     */
    private fun initViews(view: View) {
        selectDeviceBtn = view.findViewById(R.id.select_device_btn)
        selectDeviceBtn.setOnClickListener(this)

        selectCodePageButton = view.findViewById(R.id.select_code_page_btn)
        selectCodePageButton.setOnClickListener(this)

        writeButton = view.findViewById(R.id.send_btn)
        writeButton.setOnClickListener(this)

        currentCodePageTV = view.findViewById(R.id.code_page_view)
        currentCodePageTV.text = currentCodePage.name()

        selectedDeviceView = view.findViewById(R.id.device_address)
        outText = view.findViewById(R.id.out_text)
    }

    /**
     * Rebuilds the device dialog from scratch each time. A dialog already showing is dismissed
     * first, so only one is open.
     */
    private fun createBluetoothDialog() {
        if (this::bluetoothDialog.isInitialized && bluetoothDialog.isShowing) {
            bluetoothDialog.dismiss()
        }

        val alertDialog = AlertDialog.Builder(context).apply {
            setTitle(resources.getString(R.string.select_device))
        }

        val dialogView = LayoutInflater
            .from(context)
            .inflate(R.layout.bluetooth_list_dialog, null, false)

        alertDialog.setView(dialogView)

        dialogView.findViewById<RecyclerView>(R.id.bluetooth_recycler_list).apply {
            btList = getBondedDevices()
            adapter = BluetoothDeviceAdapter(btList) {
                onListItemClick(it)
            }

            layoutManager = LinearLayoutManager(this@BluetoothFragment.context)
            addItemDecoration(DividerItemDecoration(
                this@BluetoothFragment.context,
                DividerItemDecoration.VERTICAL
            ))
        }

        // The lambda reads bluetoothDialog, which is assigned below before the button can be
        // pressed.
        alertDialog.setNegativeButton(
            resources.getString(R.string.cancel_button))
        { _, _ ->
            bluetoothDialog.dismiss()
        }

        bluetoothDialog = alertDialog.create().also {
            it.show()
        }
    }

    /**
     * Has no buttons. It closes through onConnectionStateChanged or onErrorReceive.
     */
    private fun createConnectionDialog() {
        if (this::connectionDialog.isInitialized && connectionDialog.isShowing) {
            connectionDialog.dismiss()
        }

        val alertDialog = AlertDialog.Builder(context).apply {
            setTitle(resources.getString(R.string.connecting))
        }

        val dialogView =  LayoutInflater
            .from(context)
            .inflate(R.layout.connection_dialog, null, false)

        alertDialog.setView(dialogView)

        connectionDialog = alertDialog.create().also {
            it.show()
        }
    }

    /**
     * Copies the bonded set into a list so that adapter positions map to fixed indexes.
     */
    private fun getBondedDevices(): List<BluetoothDevice> {
        return bluetoothManager.adapter.bondedDevices.toMutableList()
    }

    /**
     * Routes clicks by view id. A null view or any other id does nothing.
     */
    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.select_device_btn -> createBluetoothDialog()
            R.id.select_code_page_btn -> generateCodePageDialog()
            R.id.send_btn -> if (this::socket.isInitialized) {
                // Sending needs a device to have been picked first, because socket is lateinit. A
                // null outputStream skips the write. CRLF is appended and encoded with
                // currentCodePage, so "AB" becomes 41 42 0D 0A in ASCII-compatible charsets. A
                // failed write tells that the connection is lost.
                try {
                    socket.getOutputStream()?.write(
                        outText.text.toString().plus("\r\n").toByteArray(currentCodePage)
                    )
                } catch (e: IOException) {
                    Toast.makeText(
                        context,
                        String.format(resources.getString(R.string.connection_lost), currentConnection?.name),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    /**
     * Not cancelable, so the dialog closes only through its positive button. That button keeps the
     * current code page when the text is empty.
     */
    private fun generateCodePageDialog() {
        val alertDialog = AlertDialog.Builder(context)

        val layoutInflater = LayoutInflater.from(alertDialog.context)
        val dialogView = layoutInflater.inflate(R.layout.code_page_dialog, null)
        alertDialog.setView(dialogView)

        alertDialog.setTitle(resources.getString(R.string.select_code_page_dialog_title))
        alertDialog.setCancelable(false)

        val codePageSearchText = dialogView.findViewById<EditText>(R.id.code_page_name)
        val codePageList = dialogView.findViewById<ListView>(R.id.code_page_list)

        val adapter = ArrayAdapter(
            alertDialog.context,
            android.R.layout.simple_list_item_1,
            sortedCharset
        )
        codePageList.adapter = adapter

        // position indexes sortedCharset, which is the filtered list the adapter is showing.
        // Filling the text also runs afterTextChanged, so the list narrows to the clicked name and
        // any names that contain it.
        codePageList.setOnItemClickListener { _, _, position, _ ->
            codePageSearchText.setText(sortedCharset[position].name())
        }

        alertDialog.setPositiveButton(
            resources.getString(R.string.select_code_page_btn_str))
        { _, _ ->
            if(codePageSearchText.text.toString().isNotEmpty()) {
                // Text typed by hand goes to forName unchanged. Empty text, or a name that forName
                // does not know, keeps the current code page.
                currentCodePage = try {
                    Charset.forName(codePageSearchText.text.toString())
                } catch (e: IllegalArgumentException) { currentCodePage }
                currentCodePageTV.text = currentCodePage.name()
            }
        }

        // Refills the list before the dialog opens, so it starts unfiltered even if an earlier
        // dialog left it filtered.
        sortedCharset.clear()
        sortedCharset.addAll(availableCharset)

        codePageSearchText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Rebuilds the list in place from availableCharset. The match is case-sensitive:
            // typing "UTF" keeps "UTF-8", but "utf" does not.
            override fun afterTextChanged(s: Editable?) {
                if(s.isNullOrEmpty()) {
                    sortedCharset.clear()
                    sortedCharset.addAll(availableCharset)
                    adapter.notifyDataSetChanged()
                } else {
                    sortedCharset.clear()
                    availableCharset.forEach { charset ->
                        val charsetName = charset.name()
                        if(charsetName.contains(s.toString())) {
                            sortedCharset.add(charset)
                        }
                    }
                    adapter.notifyDataSetChanged()
                }
            }
        })

        codePageDialog = alertDialog.create().also {
            it.show()
        }
    }

    private fun onListItemClick(position: Int) {
        // The device dialog is dismissed before the index is checked, so a bad position just
        // closes it.
        bluetoothDialog.dismiss()
        try {
            // position indexes btList, which holds the devices that the dialog lists. If position
            // is out of range, nothing is connected.
            selectedDeviceView.setText(btList[position].address)
            currentConnection = btList[position]
            connectToDevice()
        } catch (e: IndexOutOfBoundsException) {}
    }

    private fun connectToDevice() {
            // Each pick builds a new socket with this fragment as its event listener. The
            // connecting dialog is shown before the thread starts, so a callback can find it and
            // dismiss it.
            socket = BluetoothSocket(this@BluetoothFragment, BluetoothAdapter.getDefaultAdapter())
            createConnectionDialog()
            // connect runs off the UI thread. It receives the address text from
            // selectedDeviceView, read on the new thread.
            Thread {
                socket.connect(selectedDeviceView.text.toString())
            }.start()
    }

    /**
     *
     * Sockets callback
     *
     * */
    override fun onConnectionStateChanged(state: Boolean) {
        // The state is only logged. Either value closes the connecting dialog.
        Log.e("ZZ", "Connection changed: ${state}")
        if (this::connectionDialog.isInitialized && connectionDialog.isShowing) {
            connectionDialog.dismiss()
        }
    }

    override fun onMessageReceive(data: ByteArray) {
        // Received data is only logged. Kotlin's String(ByteArray) decodes it as UTF-8, not with
        // currentCodePage.
        Log.e("ZZ", "RECEIVE: ${String(data)}")
    }

    override fun onErrorReceive(e: Exception) {
        e.printStackTrace()
        // Closes the connecting dialog so a failed connect does not leave it open.
        if (this::connectionDialog.isInitialized && connectionDialog.isShowing) {
            connectionDialog.dismiss()
        }

        // Replaces whatever the user typed in the outgoing text field with the error message.
        activity?.runOnUiThread {
            outText.setText("[ERROR]: ${e.message}")
        }
    }

    /**
     *
     * Listen for files created in temp folder
     *
     * */

    private val fileObserver = initFileObserver()

    /**
     * API 29 and later use the File constructor, and older versions use the path string. The two
     * event bodies are the same.
     */
    private fun initFileObserver() =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            object : FileObserver(TEMP_FOLDER, CREATE) {
                override fun onEvent(event: Int, path: String?) {
                    // FileObserver events arrive on their own thread, so the UI work below is
                    // posted with runOnUiThread.
                    if (this@BluetoothFragment::socket.isInitialized) {
                        // Files are sent only while the socket reports connected. path is relative
                        // to the watched folder and is null for some events, which are skipped.
                        if (socket.getConnectionState() && path != null) {
                            try {
                                // The whole file is read into memory and sent unchanged, followed
                                // by CRLF from toByteArray(), which is UTF-8: 0D 0A.
                                val fileBytes = Files.readAllBytes(
                                    File(TEMP_FOLDER, path).toPath()
                                ) + "\r\n".toByteArray()
                                socket.getOutputStream()?.write(fileBytes)
                            } catch (e: IOException) {
                                e.printStackTrace()
                                activity?.runOnUiThread {
                                    Toast.makeText(
                                        context,
                                        String.format(
                                            resources.getString(R.string.connection_lost),
                                            currentConnection?.name
                                        ),
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }
                        }
                    }
                }
            }
        } else {
            object : FileObserver(TEMP_FOLDER.absolutePath, CREATE) {
                override fun onEvent(event: Int, path: String?) {
                    if (this@BluetoothFragment::socket.isInitialized) {
                        // Same rules as the branch above: connected socket and non-null relative
                        // path only.
                        if (socket.getConnectionState() && path != null) {
                            try {
                                // The whole file is sent raw with a UTF-8 CRLF appended.
                                val fileBytes = Files.readAllBytes(
                                    File(TEMP_FOLDER, path).toPath()
                                ) + "\r\n".toByteArray()
                                socket.getOutputStream()?.write(fileBytes)
                            } catch (e: IOException) {
                                e.printStackTrace()
                                activity?.runOnUiThread {
                                    Toast.makeText(
                                        context,
                                        String.format(
                                            resources.getString(R.string.connection_lost),
                                            currentConnection?.name
                                        ),
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }
                        }
                    }
                }
            }
        }
}
