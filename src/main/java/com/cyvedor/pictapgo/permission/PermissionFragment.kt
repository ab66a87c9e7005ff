package com.cyvedor.pictapgo.permission

import android.content.Intent
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity

/**
 * A headless fragment that StoragePermissionHandler.attach and CameraHandler.attach add to the
 * activity. Permission requests and the camera are started through it, so the activity routes
 * their results back here, and from here to the handlers. On each resume both handlers re-check
 * their permission, which catches a grant made in the system settings.
 */
class PermissionFragment : Fragment() {

    private val permissions get() = listOf(StoragePermissionHandler.permission, CameraHandler.permission)

    override fun onResume() {
        super.onResume()
        permissions.forEach { it.refresh(requireContext()) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        this.permissions.find { it.requestCode == requestCode }?.onPermissionResult(requireActivity(), grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CameraHandler.REQUEST_PHOTO) {
            CameraHandler.onPhotoResult(resultCode)
        }
    }

    companion object {
        private const val TAG = "com.cyvedor.pictapgo.permission.PermissionFragment"

        fun find(activity: AppCompatActivity): PermissionFragment? =
                activity.supportFragmentManager.findFragmentByTag(TAG) as PermissionFragment?

        /**
         * The activity's fragment, added (and run at once) when it has none yet.
         */
        fun of(activity: AppCompatActivity): PermissionFragment = find(activity)
                ?: PermissionFragment().also { activity.supportFragmentManager.beginTransaction().add(it, TAG).commitNow() }
    }
}
