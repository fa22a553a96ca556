/*
 * Wraps single Android platform calls for audio focus, vibration, notification channels,
 * StrictMode and broadcast receivers as static helpers. Each helper forwards its arguments with
 * fixed options.
 */
package app.overlay;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.StrictMode;
import android.os.VibrationEffect;

import com.google.android.gms.internal.measurement.w6;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public abstract class SystemApiHelper {
   public static AudioFocusRequest.Builder createFocusRequestBuilder() {
      // Focus gain 1 is AUDIOFOCUS_GAIN.
      return new AudioFocusRequest.Builder(1);
   }

   /**
    * Takes amplitude before duration, the reverse order of createOneShot. The platform rejects
    * amplitudes outside 1 to 255 other than DEFAULT_AMPLITUDE.
    */
   public static VibrationEffect createOneShotVibration(int amplitude, long millis) {
      return VibrationEffect.createOneShot(millis, amplitude);
   }

   public static VibrationEffect createVibration(long millis) {
      // -1 is VibrationEffect.DEFAULT_AMPLITUDE, so the device chooses the strength.
      return VibrationEffect.createOneShot(millis, -1);
   }

   public static NotificationChannel createFallbackChannel(String name) {
      return new NotificationChannel("fcm_fallback_notification_channel", name, 3); // IMPORTANCE_DEFAULT
   }

   public static NotificationChannel getFallbackChannel(NotificationManager manager) {
      // Returns null until a channel with this id has been created on the manager.
      return manager.getNotificationChannel("fcm_fallback_notification_channel");
   }

   public static AudioFocusRequest.Builder setDelayedFocusGain(AudioFocusRequest.Builder builder) {
      return builder.setAcceptsDelayedFocusGain(true);
   }

   public static AudioFocusRequest.Builder withoutPauseWhenDucked(AudioFocusRequest.Builder builder) {
      return builder.setWillPauseWhenDucked(false);
   }

   public static void registerListener(Context context, w6 receiver, IntentFilter filter) {
      context.registerReceiver(receiver, filter, 2); // RECEIVER_EXPORTED
   }

   public static String formatDate(LocalDateTime date) {
      // ISO_LOCAL_DATE keeps only the year, month and day.
      return date.format(DateTimeFormatter.ISO_LOCAL_DATE);
   }

   public static

   void
   enableUnbufferedIoDetection(StrictMode.ThreadPolicy.Builder detector) {
      detector.detectUnbufferedIo();
   }

   public static void abandonFocus(AudioManager manager, AudioFocusRequest builder) {
      manager.abandonAudioFocusRequest(builder);
   }

   public static Intent registerReceiver(Context context, IntentFilter filter) {
      // With a null receiver nothing is registered, and the call returns the current sticky
      // broadcast matching the filter, or null if there is none.
      return context.registerReceiver(null, filter, 4); // Context.RECEIVER_NOT_EXPORTED
   }
}
