/*
 * Drives MainActivity through Robolectric to check the gate that keeps its root layout hidden
 * until runtime permissions and all-files access are both held. Each test sets the host's grants
 * through Host before start() builds the activity. It then answers permission requests, presses
 * dialog buttons or returns results from the settings screen, and checks whether the root layout
 * is visible. The @Before hook adds external storage first, because all-files access is looked up
 * on an external volume.
 */
package rs.socket.demo

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.nio.charset.Charset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import rs.socket.demo.ui.BluetoothFragment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun storage() = Host.addStorage()

    /**
     * setup() runs the activity through create, start and resume, so any permission request or
     * dialog raised at startup already exists when the test looks.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun rootVisibility(activity: MainActivity) = activity.findViewById<View>(R.id.root_layout).visibility

    /**
     * Idling the main looper lets work posted by the click, such as starting the settings screen,
     * run before the test checks for it.
     */
    private fun pressOk(dialog: AlertDialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Returns the request that opened the screen, to answer it with. */
    private fun assertAllFilesScreenOpened(activity: MainActivity): Intent {
        // Checks that the app launched the all-files-access settings page for its own package with
        // request code 2002. The returned intent is what receiveResult needs to deliver an answer
        // to that request.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, started.intent.action)
        assertEquals(Uri.fromParts("package", "rs.socket.demo", null), started.intent.data)
        assertEquals(2002, started.requestCode)
        return started.intent
    }

    @Test
    fun startShowsTheBluetoothScreenWithItsBottomBar() {
        Host.grantRuntimePermissions()
        Host.allFilesAccess(true)
        val activity = start()

        assertEquals(View.VISIBLE, rootVisibility(activity))
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fl_content) is BluetoothFragment)
        assertEquals(
            Charset.defaultCharset().name(),
            activity.findViewById<TextView>(R.id.code_page_view).text.toString()
        )
        val bottomBar = activity.findViewById<BottomNavigationView>(R.id.bottom_nav)
        assertEquals(2, bottomBar.menu.size())
        bottomBar.selectedItemId = R.id.navigation_network
        assertEquals(R.id.navigation_network, bottomBar.selectedItemId)
    }

    @Test
    fun missingRuntimePermissionsAreRequestedThenAllFilesAccessOrTheDialog() {
        Host.allFilesAccess(false)
        val activity = start()
        val request = shadowOf(activity).lastRequestedPermission
        // Clears activities started during setup, so the later assertAllFilesScreenOpened sees
        // only the launch caused by the permission result.
        shadowOf(activity).clearNextStartedActivities()
        assertEquals(2553, request.requestCode)
        assertEquals(View.GONE, rootVisibility(activity))

        // With every permission granted, the app moves on to all-files access. With only the first
        // permission denied, it shows the permission dialog instead. The root stays hidden in both
        // cases.
        val granted = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
        activity.onRequestPermissionsResult(2553, request.requestedPermissions, granted)
        assertAllFilesScreenOpened(activity)
        assertEquals(View.GONE, rootVisibility(activity))

        val denied = granted.copyOf().also { it[0] = PackageManager.PERMISSION_DENIED }
        activity.onRequestPermissionsResult(2553, request.requestedPermissions, denied)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.permission_dialog_title), shadowOf(dialog).title)
        assertEquals(View.GONE, rootVisibility(activity))
    }

    @Test
    fun missingAllFilesAccessAsksUntilItIsGranted() {
        Host.grantRuntimePermissions()
        Host.allFilesAccess(false)
        val activity = start()
        assertEquals(View.GONE, rootVisibility(activity))

        pressOk(ShadowAlertDialog.getLatestAlertDialog())
        val request = assertAllFilesScreenOpened(activity)
        // Cancelling the settings screen while access is still off brings the dialog back.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null)
        val again = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(again.isShowing)
        assertEquals(View.GONE, rootVisibility(activity))

        pressOk(again)
        // The grant is set before the result arrives, so the app's check on return finds access
        // held and reveals the root layout.
        Host.allFilesAccess(true)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null)
        assertEquals(View.VISIBLE, rootVisibility(activity))
    }
}
