package com.zalrezo

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

/** Posts the planned reminders at their times, each on its channel; a tap opens the game with
 *  the note's kind in the "note" extra. */
class ReminderReceiver : BroadcastReceiver() {

    override fun onReceive(c: Context, i: Intent) {
        val id = i.getIntExtra("id", 0)
        show(c, id, i.getStringExtra("t") ?: return, i.getStringExtra("b") ?: "",
            i.getStringExtra("k") ?: "farm", "n:$id@${i.getLongExtra("at", 0L)}")
    }

    companion object {
        private const val PREFS = "reminders"
        private val CHANNELS = listOf("farm" to "Farm", "orders" to "Orders", "gifts" to "Gifts", "friends" to "Friends")

        private fun prefs(c: Context) = c.getSharedPreferences(PREFS, 0)

        fun channels(c: Context) {
            if (Build.VERSION.SDK_INT < 26) return
            val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            NotificationHelper.deleteChannel(nm)
            for ((id, name) in CHANNELS)
                nm.createNotificationChannel(NotificationHelper.createNamedChannel(id, NotificationManager.IMPORTANCE_DEFAULT, name))
        }

        private fun alarm(c: Context, n: Note, flags: Int): PendingIntent? {
            val i = Intent(c, ReminderReceiver::class.java).putExtra("id", n.id).putExtra("at", n.at)
                .putExtra("t", n.title).putExtra("b", n.body).putExtra("k", n.kind)
            return PendingIntent.getBroadcast(c, n.id, i, flags or PendingIntent.FLAG_IMMUTABLE)
        }

        /** Replaces the planned reminders with these. */
        fun schedule(c: Context, notes: List<Note>) {
            cancel(c)
            val am = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            for (n in notes) am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, n.at, alarm(c, n, PendingIntent.FLAG_UPDATE_CURRENT)!!)
            prefs(c).edit().putStringSet("ids", notes.map { it.id.toString() }.toSet()).apply()
        }

        fun cancel(c: Context) {
            val am = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            for (id in prefs(c).getStringSet("ids", emptySet())!!)
                alarm(c, Note(id.toInt(), 0L, "", ""), PendingIntent.FLAG_NO_CREATE)?.let { am.cancel(it); it.cancel() }
            prefs(c).edit().remove("ids").apply()
        }

        /** A reminder was tapped: none of those shown so far went unheeded. */
        fun opened(c: Context) = prefs(c).edit().putInt("ignored", 0).apply()

        /** How many reminders were shown since the last one that was tapped. */
        fun ignored(c: Context) = prefs(c).getInt("ignored", 0)

        /** Posts a notification now, once per key: a note that comes both as a local reminder and
         *  as a push shows once. */
        fun show(c: Context, id: Int, title: String, body: String, channel: String, key: String) {
            val p = prefs(c)
            val shown = p.getString("shown", "")!!.split("\n")
            if (key in shown) return
            // The app's launch activity, AndroidLauncher.
            val open = c.packageManager.getLaunchIntentForPackage(c.packageName)!!.putExtra("note", channel)
            val b = if (Build.VERSION.SDK_INT >= 26) NotificationHelper.createBuilder(c, channel) else Notification.Builder(c)
            val n = b.setSmallIcon(R.drawable.ic_stat_farm).setColor(c.getColor(R.color.note))
                .setContentTitle(title).setContentText(body).setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(c, id, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                .build()
            (c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(id, n)
            p.edit().putString("shown", (shown + key).takeLast(50).joinToString("\n"))
                .putInt("ignored", p.getInt("ignored", 0) + 1).apply()
        }
    }
}
