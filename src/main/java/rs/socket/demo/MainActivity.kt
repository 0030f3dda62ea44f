/*
 * Keeps the main screen hidden until the app holds its storage permissions, plus Bluetooth connect
 * on Android 12 and later, plus all-files access on Android 11 and later. onCreate hides the root
 * layout and calls initPermissions. That call either requests the runtime permissions, whose
 * answer comes to onRequestPermissionsResult, or goes to the all-files check. Every path that ends
 * with everything granted calls initViews, which shows the layout and loads BluetoothFragment. For
 * example, on Android 13 with the runtime permissions granted but no all-files access, the flow
 * is: dialog, settings screen, onActivityResult with 2002, then initViews.
 */
package rs.socket.demo

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import java.io.File
import kotlin.system.exitProcess
import rs.socket.demo.ui.BluetoothFragment

/**
 * The public Documents directory of shared storage; nothing here creates or checks the folder.
 */
val TEMP_FOLDER: File = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)

class MainActivity : AppCompatActivity(), NavigationBarView.OnItemSelectedListener {

    // BLUETOOTH_CONNECT is only listed from API 31 (S) on, since it is a runtime permission only
    // from that level.
    val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.BLUETOOTH_CONNECT
    )
    else {
        arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }

    private lateinit var rootLayout: RelativeLayout
    private lateinit var bottomBar: BottomNavigationView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        configureGUI()
        initPermissions()
    }

    private fun configureGUI() {
        rootLayout = findViewById(R.id.root_layout)
        // Stays hidden until a permission path reaches initViews.
        rootLayout.visibility = View.GONE
    }

    // Reached from initPermissions, onRequestPermissionsResult and onActivityResult; each call
    // replaces whatever is in fl_content with a new BluetoothFragment.
    private fun initViews() {
        rootLayout.visibility = View.VISIBLE
        bottomBar = findViewById(R.id.bottom_nav)
        bottomBar.setOnItemSelectedListener(this)
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.fl_content, BluetoothFragment.newInstance())
            .commit()
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        item.itemId
        // Returning true lets the bar mark the tapped item as selected.
        return true
    }

    // ------------------------------------------------------------------------------ PERMISSIONS

    /**
     * Init permissions for this app, which are REQUIRED
     */
    private fun initPermissions() {
        // Collects the permissions not yet granted; they only decide whether a request is needed.
        val permissionsNotGrantedList = ArrayList<String>()
        for (i in permissions.indices) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                permissionsNotGrantedList.add(permissions[i])
            }
        }
        // The request lists every entry of permissions, not just the missing ones, so grantResults
        // lines up with the full array.
        if (permissionsNotGrantedList.size > 0) ActivityCompat.requestPermissions(
            this@MainActivity, permissions, 2553
        ) else {
            // All runtime permissions are granted here; on API 30+ all-files access is checked
            // separately, since it is granted in settings rather than through a runtime request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) generatePermissionDialog(
                true
            ) else initViews()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        for (i in grantResults.indices) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                // A true rationale means the user denied without choosing not to be asked again,
                // and the process exits. A false one after a denial means the system will not show
                // the request again, so the dialog sends the user to the app's settings.
                if (shouldShowRequestPermissionRationale(permissions[i])) exitProcess(
                    0
                ) else {
                    generatePermissionDialog(false)
                    // Stops the loop, so the initViews check below is not reached after a denial.
                    return
                }
            } else if (permissions[i] == Manifest.permission.WRITE_EXTERNAL_STORAGE) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
                    val intent = Intent()
                    intent.action = Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
                    val uri = Uri.fromParts("package", this.packageName, null)
                    intent.data = uri
                    // Request code 2002 is the one onActivityResult checks to retry or show the
                    // UI.
                    this.startActivityForResult(intent, 2002)
                }
            }
        }
        // Runs after any pass through the loop with results and no denial, unless the all-files
        // settings screen was opened: then onActivityResult shows the UI once access is granted.
        // A cancelled request has no results and keeps the UI hidden.
        if (grantResults.isNotEmpty() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager())) initViews()
    }

    // manageStorage true opens the all-files access screen and resumes in onActivityResult; false
    // opens the app details screen. The dialog cannot be cancelled, so OK is the only way out.
    private fun generatePermissionDialog(manageStorage: Boolean) {
        val dialog = AlertDialog.Builder(this)
        dialog.setTitle(resources.getString(R.string.permission_dialog_title))
        dialog.setMessage(resources.getString(R.string.permission_dialog_error_message))
        dialog.setCancelable(false)
        dialog.setPositiveButton("OK") { _: DialogInterface, _: Int ->
            if (manageStorage) {
                val intent = Intent()
                intent.action = Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
                val uri = Uri.fromParts("package", this@MainActivity.packageName, null)
                intent.data = uri
                startActivityForResult(intent, 2002)
            } else {
                val intent = Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                )
                val uri = Uri.fromParts("package", this@MainActivity.packageName, null)
                intent.data = uri
                startActivity(intent)
                // Ends the process right after opening settings, so the checks run again from
                // onCreate when the app is reopened.
                exitProcess(0)
            }
        }
        dialog.create().show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 2002) {
            // Without access the dialog opens again, so this repeats until access is granted.
            if (!Environment.isExternalStorageManager()) generatePermissionDialog(true) else initViews()
        }
    }
}
