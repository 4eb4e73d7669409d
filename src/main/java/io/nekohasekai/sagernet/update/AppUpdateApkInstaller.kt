/*
 * Turns a downloaded APK into the next UI step: an install intent, an intent for the
 * unknown-sources settings screen, or a missing-file result.
 */
package io.nekohasekai.sagernet.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.FileProvider

import java.io.File

/** Запуск установки скачанного APK через системный VIEW-интент. */
object AppUpdateApkInstaller {

    sealed class InstallAction {
        data class Launch(val intent: Intent) : InstallAction()
        data class NeedPermission(val intent: Intent) : InstallAction()
        data object MissingFile : InstallAction()
    }

    fun canRequestInstalls(context: Context): Boolean {
        // Before Android O there is no per-app install permission to check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        return context.packageManager.canRequestPackageInstalls()
    }

    fun installIntent(context: Context, apkFile: File): Intent {
        // The authority must match a FileProvider the app declares, and the file must lie in its
        // configured paths, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.cache",
            apkFile,
        )
        return Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Read permission lets the installer open the content URI; NEW_TASK allows starting it
            // from a non-activity context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    fun unknownSourcesSettingsIntent(context: Context): Intent = Intent(
        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        Uri.parse("package:${context.packageName}"),
    )

    fun promptInstall(context: Context, apkFile: File): InstallAction {
        // An absent or empty file is reported before the permission is checked.
        if (!apkFile.isFile || apkFile.length() <= 0L) {
            return InstallAction.MissingFile
        }
        if (!canRequestInstalls(context)) {
            return InstallAction.NeedPermission(unknownSourcesSettingsIntent(context))
        }
        return InstallAction.Launch(installIntent(context, apkFile))
    }
}
