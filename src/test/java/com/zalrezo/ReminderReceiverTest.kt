/*
 * Robolectric tests for ReminderReceiver. Notes are scheduled as AlarmManager alarms. An alarm
 * firing posts a notification on the note's channel, and tapping it opens AndroidLauncher with the
 * note's extra. A count of ignored notifications is reset by opened. Scheduling again replaces the
 * earlier alarms, cancel clears them, and show drops a repeat of the same key.
 */
package com.zalrezo

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderReceiverTest {
    private val c: Context = RuntimeEnvironment.getApplication()
    /**
     * Getters, so each use reads the shadow of the current system service.
     */
    private val alarms get() = shadowOf(c.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val notes get() = shadowOf(c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Test fun aScheduledReminderFiresOnItsChannelAndItsTapOpensTheGameWithItsNote() {
        ReminderReceiver.channels(c)
        val at = System.currentTimeMillis() + 3_600_000L
        ReminderReceiver.schedule(c, listOf(Note(100, at, "Boat", "The boat is back", "orders")))
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(at, alarm.triggerAtMs)
        // Sending the alarm's PendingIntent plays the alarm going off; idling the main looper lets
        // the broadcast run.
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        val n = notes.allNotifications.single()
        assertEquals("orders", n.channelId)
        assertEquals("Boat", n.extras.getString(Notification.EXTRA_TITLE))
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals("com.zalrezo.AndroidLauncher", tap.component!!.className)
        assertEquals("orders", tap.getStringExtra("note"))
        // One shown notification not yet opened counts as ignored; opened resets the count to 0.
        assertEquals(1, ReminderReceiver.ignored(c))
        ReminderReceiver.opened(c)
        assertEquals(0, ReminderReceiver.ignored(c))
    }

    @Test fun planningAgainReplacesTheAlarmsAndCancelClearsThem() {
        val now = System.currentTimeMillis()
        ReminderReceiver.schedule(c, listOf(Note(100, now + 60_000L, "a", ""), Note(101, now + 120_000L, "b", "")))
        // Only note 100 is passed, so note 101's alarm disappears and note 100 moves to +90 s.
        ReminderReceiver.schedule(c, listOf(Note(100, now + 90_000L, "a", "")))
        assertEquals(listOf(now + 90_000L), alarms.scheduledAlarms.map { it.triggerAtMs })
        ReminderReceiver.cancel(c)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test fun aNoteThatComesAsReminderAndAsPushShowsOnce() {
        ReminderReceiver.show(c, 100, "Boat", "", "orders", "n:100@5")
        ReminderReceiver.show(c, 100, "Boat", "", "orders", "n:100@5")
        // The first two calls share the last argument and show once; this call's differs, so two
        // notifications show and both count as ignored.
        ReminderReceiver.show(c, 230, "Ann", "", "friends", "s:gave:Ann:7")
        assertEquals(2, notes.allNotifications.size)
        assertEquals(2, ReminderReceiver.ignored(c))
    }
}
