/*
 * Sets up the device state the app checks before it runs, using Robolectric shadows: an external
 * storage volume with the temp folder, granted runtime permissions, and the all-files-access app
 * op. Tests call these before building the activity, because the activity reads this state when it
 * starts.
 */
package rs.socket.demo

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.os.Environment
import android.os.Process
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/** What the device's user grants, set on Robolectric's shadows. */
object Host {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Environment.isExternalStorageManager() needs an external volume to look at. */
    fun addStorage() {
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().absolutePath)
        TEMP_FOLDER.mkdirs()
    }

    fun grantRuntimePermissions() = shadowOf(app).grantPermissions(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.BLUETOOTH_CONNECT
    )

    fun allFilesAccess(granted: Boolean) {
        // Maps this process's uid to the app package, so a uid lookup finds the package that the
        // app op mode is set for.
        shadowOf(app.packageManager).setPackagesForUid(Process.myUid(), app.packageName)
        val appOps = app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        shadowOf(appOps).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName,
            if (granted) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED
        )
    }
}
