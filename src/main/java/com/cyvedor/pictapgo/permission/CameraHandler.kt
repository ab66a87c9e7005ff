package com.cyvedor.pictapgo.permission

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import com.cyvedor.pictapgo.data.PicTapGoFileProvider
import com.cyvedor.pictapgo.util.MediaFiles
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable
import java.io.File

/**
 * The camera permission and taking a photo with the device's camera app. The activity hands
 * itself over once in onCreate (attach); requests and the camera's answer then go through its
 * PermissionFragment.
 */
object CameraHandler {

    internal const val REQUEST_PHOTO = 3

    internal val permission = RuntimePermission(Manifest.permission.CAMERA, 2)

    private val photoTakenRelay = PublishRelay.create<String>()

    /**
     * The file the camera app was asked to write; kept until it answers.
     */
    private var pendingPhoto: File? = null

    /**
     * One value after each refused request: the rationale flag (false once the user blocked it).
     */
    val permissionResults: Observable<Boolean> = permission.results

    /**
     * The absolute path of each photo the camera app saved (it answered RESULT_OK).
     */
    val photoTaken: Observable<String> = photoTakenRelay

    fun attach(activity: AppCompatActivity) {
        PermissionFragment.of(activity)
        permission.refresh(activity)
    }

    fun permissionUpdates(): Observable<Boolean> = permission.updates()

    fun requestPermission(activity: AppCompatActivity) = permission.request(activity)

    /**
     * Asks the camera app for a full-size photo in a new picture file, given to it as a content
     * uri of the app's file provider (with write access).
     */
    fun takePhoto(activity: AppCompatActivity) {
        val file = MediaFiles.createPictureFile()
        val uri = FileProvider.getUriForFile(activity, PicTapGoFileProvider::class.java.name, file)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        pendingPhoto = file
        PermissionFragment.of(activity).startActivityForResult(intent, REQUEST_PHOTO)
    }

    /**
     * On RESULT_OK the photo's path is sent; otherwise the empty file made for it is deleted.
     */
    internal fun onPhotoResult(resultCode: Int) {
        val file = pendingPhoto ?: return
        pendingPhoto = null
        if (resultCode == Activity.RESULT_OK) {
            photoTakenRelay.accept(file.absolutePath)
        } else {
            file.delete()
        }
    }
}
