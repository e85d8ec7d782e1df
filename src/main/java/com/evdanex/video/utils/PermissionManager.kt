/*
 * Gathers the runtime permissions that are not yet granted on the current API level and asks for
 * all of them in one system request. If nothing is missing, the callback gets true at once.
 * Otherwise it gets the combined result after the user answers.
 */
package com.evdanex.video.utils

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

class PermissionManager {

    fun checkAndRequestPermissions(activity: FragmentActivity, callback: (Boolean) -> Unit) {
        val permissions = mutableListOf<String>()

        // The notification permission exists only from API 33, so older versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        // The Bluetooth connect and scan permissions apply from API 31 onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT)
            }
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH_SCAN)
            }
        }

        // The storage read permission is requested only up to API 28.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }

        // Phone state is checked on every API level.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_PHONE_STATE)
        }

        if (permissions.isEmpty()) {
            callback(true)
            return
        }

        // A launcher is registered on each call that has missing permissions. Its result lambda
        // gives the callback true only when every requested permission was granted, so a single
        // denial makes it false.
        val permissionLauncher = activity.registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { permissionsResult ->
            val allGranted = permissionsResult.all { it.value }
            callback(allGranted)
        }

        permissionLauncher.launch(permissions.toTypedArray())
    }
}
