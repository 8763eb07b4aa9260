/*
 * Pushes an unread-count number to the home-screen icon badge through two launcher-specific
 * channels: a content-provider call and an implicit broadcast. Both paths first find the app's
 * launcher activity class from the package manager's launch intent, and they give up when there is
 * none. Exceptions are caught and printed, so a failure in one channel does not stop the other.
 */
package cc.one8.ngh

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log

/**
 * The context is nullable and only used through safe calls. With a null context, both badge paths
 * see an empty launcher class name and return false without side effects.
 */
class Badge(c: Context?) {
    var context: Context? = c

    /**
     * Both channels are tried on every call, with no check of which launcher is present. Their
     * Boolean results are ignored, so the caller gets no sign of success.
     */
    fun setBadge(num: Int) {
        setHuaweiBadge(num)
        setSamsungBadge(num)
        Log.d("one8", "setBadge $num")
    }

    /**
     * 獲取當前應用程序的LauncherActivity
     */
    private val launcherClassName: String
        get() {
            val cn = getLauncherComponentName()
            // An empty string stands for "no launcher activity", and both badge setters test for
            // it with TextUtils.isEmpty.
            return if (null != cn) {
                cn.className

            } else ""
        }

    /**
     * 獲取當前應用程序的LauncherActivity
     */
    private fun getLauncherComponentName(): ComponentName? {
        val packageName = context?.packageName

        val packageManager = context?.packageManager
        // The launch intent is null when the package has no launcher entry, and then the returned
        // component is null too.
        val launchIntent = if (null != packageName && null != context
            && null != packageManager) {
            packageManager.getLaunchIntentForPackage(packageName)

        } else null

        return if (null != launchIntent) launchIntent.component else null

    }

    /**
     * 設置三星手機上的未讀 Badge
     */
    private fun setSamsungBadge(cnt: Int): Boolean {
        val result = false
        try {
            val launcherClassName = launcherClassName
            if (TextUtils.isEmpty(launcherClassName)) {
                return false
            }

            // The count, package name and launcher class travel as extras of an implicit
            // broadcast. True is returned once it is sent, whether or not any receiver handles it.
            val intent = Intent("android.intent.action.BADGE_COUNT_UPDATE")
            intent.putExtra("badge_count", cnt)
            intent.putExtra("badge_count_package_name", context?.packageName)
            intent.putExtra("badge_count_class_name", launcherClassName)
            context?.sendBroadcast(intent)
            return true

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return result

    }

    /**
     * 設置華為機型上的未讀 Badge
     */
    private fun setHuaweiBadge(cnt: Int): Boolean {
        var result = false
        try {
            val launcherClassName = launcherClassName
            if (TextUtils.isEmpty(launcherClassName)) {
                return false
            }

            val bundle = Bundle()
            bundle.putString("package", context?.packageName)
            bundle.putString("class", launcherClassName)
            bundle.putInt("badgenumber", cnt)
            // Any exception thrown by the provider call skips the assignment below, so result
            // stays false.
            context?.contentResolver?.call(
                    Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
                    "change_badge", null, bundle)
            result = true

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return result

    }


}
