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

    /**
     * True only on an instance attach added (not on one the FragmentManager restores after a
     * configuration change), until StoragePermissionHandler has made its first request.
     */
    internal var askStorageOnStart = false

    override fun onResume() {
        super.onResume()
        StoragePermissionHandler.refresh(requireContext())
        CameraHandler.refresh(requireContext())
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            StoragePermissionHandler.REQUEST_PERMISSION -> StoragePermissionHandler.onPermissionResult(requireActivity(), grantResults)
            CameraHandler.REQUEST_PERMISSION -> CameraHandler.onPermissionResult(requireActivity(), grantResults)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CameraHandler.REQUEST_PHOTO) {
            CameraHandler.onPhotoResult(resultCode)
        }
    }

    companion object {
        private const val TAG = "com.cyvedor.pictapgo.permission.PermissionFragment"

        /**
         * The activity's fragment, added (and run at once) when it has none yet.
         */
        fun of(activity: AppCompatActivity): PermissionFragment {
            val fragmentManager = activity.supportFragmentManager
            val existing = fragmentManager.findFragmentByTag(TAG) as PermissionFragment?
            if (existing != null) return existing
            val added = PermissionFragment()
            added.askStorageOnStart = true
            fragmentManager.beginTransaction().add(added, TAG).commitNow()
            return added
        }
    }
}
