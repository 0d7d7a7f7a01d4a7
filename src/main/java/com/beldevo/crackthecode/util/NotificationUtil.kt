/*
 * Posts the app's reminder notifications and schedules the next one through WorkManager.
 * scheduleNotification computes a delay to the next reminder time and enqueues NotificationWorker
 * as unique work. The worker calls showNotification, which picks a random message and passes it to
 * showTopNotification, and then schedules again.
 */
package com.beldevo.crackthecode.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.preference.PreferenceManager
import androidx.core.app.NotificationCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.beldevo.crackthecode.R
import com.beldevo.crackthecode.activity.MainActivity
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

object NotificationUtil{

    fun showNotification(context:Context){
        arrayListOf(
            context.getString(R.string.noti_1),
            context.getString(R.string.noti_2),
            context.getString(R.string.noti_3),
            context.getString(R.string.noti_4)
        ).also {
            // One of the four message strings is chosen at random as the body, while the title
            // stays fixed.
            showTopNotification(context, context.getString(R.string.can_you_crack_the_code), it.shuffled().first())
        }
    }

    fun showTopNotification(context:Context, title: String?, body: String?) {
        val notificationChannelId = context.getString(R.string.notification_channel_id)
        val resultIntent = Intent(context, MainActivity::class.java)
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Tapping the notification opens MainActivity; FLAG_ONE_SHOT lets the pending intent be
        // sent only once.
        val resultPendingIntent = PendingIntent.getActivity(
            context,
            0,
            resultIntent,
            PendingIntent.FLAG_ONE_SHOT
        )

        val mBuilder = NotificationCompat.Builder(
            context,
            notificationChannelId
        ).setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSound(
                RingtoneManager.getDefaultUri(
                    RingtoneManager.TYPE_NOTIFICATION
                )
            )
            .setContentIntent(resultPendingIntent)

        val mNotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Channels exist from API 26, and creating one whose id is already registered does not add
        // a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel =
                NotificationChannel(
                    notificationChannelId,
                    title, NotificationManager.IMPORTANCE_HIGH
                )
            mNotificationManager.createNotificationChannel(channel)
        }
        // Using seconds since the epoch as the id means notifications posted in different seconds
        // stack instead of replacing each other.
        mNotificationManager.notify((System.currentTimeMillis() / 1000).toInt(), mBuilder.build())
    }

    fun scheduleNotification(context: Context){
        val currentWorkRequest = OneTimeWorkRequestBuilder<NotificationWorker>()

        // Cancels every WorkManager request of the app, not only this worker's, before the new one
        // is enqueued.
        WorkManager.getInstance(context).cancelAllWork()
        val bestHour = PreferenceManager.getDefaultSharedPreferences(context)
            .getInt(Constant.KEY_BEST_HOUR, Constant.DEFAULT_BEST_HOUR)

        // The reminder window spans hour 13 and the stored best hour, whichever comes first; best
        // hour 18 gives 13:05 to 18:55, and best hour 10 gives 10:55 to 13:05.
        val minHour = min(13,bestHour)
        val maxHour = max(13,bestHour)


        val minReminderMinute : Int //Default 10h55
        val maxReminderMinute : Int //Default 13h05



        when (true){
            13<bestHour -> {
                minReminderMinute = 5
                maxReminderMinute = 55
            }
            else ->{
                minReminderMinute = 55
                maxReminderMinute = 5
            }
        }

        val calendar = Calendar.getInstance()
        val nowInMillis = calendar.timeInMillis
        val nowHour = calendar[Calendar.HOUR_OF_DAY]
        val nowMinute = calendar[Calendar.MINUTE]

        // Before the window start, the reminder is set for the start today; at or after the window
        // end, for the start tomorrow; otherwise, for the end today. With a 13:05 to 18:55 window,
        // 09:00 gives 13:05, 15:00 gives 18:55, and 20:00 gives 13:05 the next day.
        when(true){
            // move to minHour
            nowHour < minHour || (nowHour==minHour && nowMinute<minReminderMinute) ->{
                calendar.set(Calendar.HOUR_OF_DAY, minHour)
                calendar.set(Calendar.MINUTE, minReminderMinute)
            }
            // move to next day
            nowHour > maxHour || (nowHour==maxHour && nowMinute>=maxReminderMinute) ->{
                calendar.add(Calendar.DAY_OF_MONTH, 1)
                calendar.set(Calendar.HOUR_OF_DAY, minHour)
                calendar.set(Calendar.MINUTE, minReminderMinute)
            }
            //move to maxHour
            else->{
                calendar.set(Calendar.HOUR_OF_DAY, maxHour)
                calendar.set(Calendar.MINUTE, maxReminderMinute)
            }
        }

        // Only hour and minute are set, so the seconds and milliseconds of the current time carry
        // over into the target time.
        val remindAtMills = calendar.timeInMillis
        val delayInMillis = remindAtMills - nowInMillis

        currentWorkRequest.setInitialDelay(delayInMillis, TimeUnit.MILLISECONDS)

        // REPLACE drops any pending request under this unique name, so at most one reminder is
        // queued.
        WorkManager.getInstance(context)
            .enqueueUniqueWork(NotificationWorker::class.java.name, ExistingWorkPolicy.REPLACE, currentWorkRequest.build())
    }

}
