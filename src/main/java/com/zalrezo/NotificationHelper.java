/*
 * Collects thin static wrappers over platform calls. They build notifications; create, fetch and
 * delete notification channels; set job constraints; register broadcast receivers; configure
 * TextView autosizing and fonts; redirect a ProcessBuilder's output; and create directories. Each
 * wrapper makes one call and adds no checks, so platform exceptions and API-level requirements
 * reach the caller unchanged. The class is abstract and has only static methods.
 */
package com.zalrezo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;

public abstract class NotificationHelper {
    public static Notification.Builder createBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    /**
     * Uses the same fixed channel id that getChannel looks up, so a channel built here is found
     * there once the caller has registered it with the NotificationManager.
     */
    public static NotificationChannel createChannel(int importance) {
        return new NotificationChannel("offline_notification_channel", "AdMob Offline Notifications", importance);
    }

    public static NotificationChannel getChannel(NotificationManager notificationManager) {
        return notificationManager.getNotificationChannel("offline_notification_channel");
    }

    public static NotificationChannel createNamedChannel(String id, int importance, String name) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * Returns the builder that redirectOutput returns, so calls can be chained. The child
     * process's output goes to the same place as this process's standard output.
     */
    public static ProcessBuilder redirectOutputInherit(ProcessBuilder processBuilder) {
        return processBuilder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
    }

    public static void noOp() {
    }

    public static void hideBadge(NotificationChannel notificationChannel) {
        notificationChannel.setShowBadge(false);
    }

    /**
     * Deletes the channel with the fixed id "reminders", which is a different id from the one used
     * by createChannel and getChannel.
     */
    public static void deleteChannel(NotificationManager notificationManager) {
        notificationManager.deleteNotificationChannel("reminders");
    }

    public static void setBatteryNotLow(JobInfo.Builder builder, boolean required) {
        builder.setRequiresBatteryNotLow(required);
    }

    /**
     * All four register methods here are identical: each passes the same flags value, 4, to the
     * Context.registerReceiver overload that takes flags.
     */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter intentFilter) {
        context.registerReceiver(receiver, intentFilter, 4);
    }

    public static void registerMeasurementReceiver(Context context, BroadcastReceiver receiver, IntentFilter intentFilter) {
        context.registerReceiver(receiver, intentFilter, 4);
    }

    /**
     * Passes 0 as the unit argument, so min, max and granularity are all read in that one unit;
     * setPresetSizes uses the same 0 unit.
     */
    public static void setUniformAutoSize(TextView textView, int minSize, int maxSize, int granularity) {
        textView.setAutoSizeTextTypeUniformWithConfiguration(minSize, maxSize, granularity, 0);
    }

    public static void setFontSettings(TextView textView, String settings) {
        textView.setFontVariationSettings(settings);
    }

    public static void setPresetSizes(TextView textView, int[] sizes) {
        textView.setAutoSizeTextTypeUniformWithPresetSizes(sizes, 0);
    }

    /**
     * Files.createDirectories creates any missing parent directories and succeeds if the directory
     * already exists; an IOException propagates unchanged.
     */
    public static void createDirectories(Path path, FileAttribute[] attrs) throws IOException {
        Files.createDirectories(path, attrs);
    }

    public static void setStorageNotLow(JobInfo.Builder builder, boolean required) {
        builder.setRequiresStorageNotLow(required);
    }

    public static void registerBroadcastReceiver(Context context, BroadcastReceiver receiver, IntentFilter intentFilter) {
        context.registerReceiver(receiver, intentFilter, 4);
    }

    public static void registerDelayedReceiver(Context context, BroadcastReceiver receiver, IntentFilter intentFilter) {
        context.registerReceiver(receiver, intentFilter, 4);
    }
}
