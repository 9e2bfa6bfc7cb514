/*
 * Periodic WorkManager job that asks NextTimeAppWidget to redraw every placed instance.
 */
package trid.bilal.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters

class NextTimeWidgetUpdateWorker(private val appContext: Context, workerParams: WorkerParameters): Worker(appContext, workerParams) {
    override fun doWork(): Result {
        Log.v("NTWUWorker", "doWork")

        // The intent is explicit to the provider class and carries all its current widget ids, so
        // the provider's onUpdate receives them like a system update.
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, appContext, NextTimeAppWidget::class.java).apply {
            val ids = AppWidgetManager.getInstance(appContext).getAppWidgetIds(ComponentName(appContext, NextTimeAppWidget::class.java))
            this.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        }
        appContext.sendBroadcast(intent)

        // Reports success whatever the broadcast leads to, so the periodic schedule just
        // continues.
        return Result.success()
    }
}
