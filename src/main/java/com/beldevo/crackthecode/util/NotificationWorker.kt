/*
 * Runs when the scheduled delay expires: posts a reminder, then schedules the next one, so each
 * run queues its successor.
 */
package com.beldevo.crackthecode.util

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class NotificationWorker(context: Context,  params:WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {

        NotificationUtil.showNotification(applicationContext)

        NotificationUtil.scheduleNotification(applicationContext)
        return Result.success()
    }
}
