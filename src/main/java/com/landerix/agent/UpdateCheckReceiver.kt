/*
 * Runs the same background update check the activity starts, each time the periodic alarm fires.
 */
package com.landerix.agent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** schedulePeriodicCheck 设的 6 小时闹钟到点：静默检查一次新版本 */
class UpdateCheckReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        UpdateHelper.backgroundCheck(context)
    }
}
