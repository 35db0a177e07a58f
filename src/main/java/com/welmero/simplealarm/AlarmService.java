/*
 * Rings one alarm at a time as a foreground service. start() sends the alarm id as an extra.
 * onStartCommand looks up the alarm item, posts an ongoing full-screen notification, takes a short
 * wake lock, starts looping vibration and plays the ringtone on the alarm stream. It then opens
 * AlarmActivity and may schedule a timeout. mAlarmId holds the ringing alarm, and a start for a
 * different id stops the previous one through SimpleAlarmManager. Ringing ends in
 * stopSoundAndVibrator, called from the registered stop listener, the timeout runnable, or a
 * client bound through AlarmServiceBinder; onDestroy releases the player and wake lock.
 */
package com.welmero.simplealarm;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;

public class AlarmService extends Service {

    private static final String TAG = Service.class.toString();

    // 10 min
    private static final int TIMEOUT_MILLIS = 60 * 10 * 1000;

    /**
     * Waveform timings in milliseconds: wait 1000 ms, then vibrate 700 ms. With repeat index 0
     * this 1.7 s cycle loops until the vibrator is cancelled.
     */
    private long[] VIBRATION_PATTERN = {1000, 700};

    /**
     * Created once in onCreate and reset for each playAlarm call; it is released and set to null
     * only in onDestroy.
     */
    private MediaPlayer mMediaPlayer;

    private Vibrator mVibrator;

    private SimpleAlarmManager mAlarmManager;

    /**
     * Replaced on every start command by a new one-second partial lock; the timed acquire lets it
     * lapse on its own, so onDestroy releases it only if it is still held.
     */
    private PowerManager.WakeLock mWakeLock;

    private PowerManager mPowerManager;

    /**
     * Id of the ringing alarm, 0 when none; stopSoundAndVibrator sets it back to 0. onStartCommand
     * compares it with the requested id, and the stop listener compares it with the stopped id.
     */
    private long mAlarmId = 0;

    /**
     * Set through setTimeoutListener and called from the timeout runnable before the alarm is
     * stopped.
     */
    private TimeoutListener mTimeoutListener = null;

    /**
     * Non-null only while a timeout is pending; it is cleared on every start and in
     * stopSoundAndVibrator, so a stale timeout cannot fire for a later alarm.
     */
    private Handler mTimeoutHandler = null;

    /**
     * Posted TIMEOUT_MILLIS after a start (60 * 10 * 1000 = 600000 ms) when the timeout preference
     * is on; it counts the timeout, notifies the listener and ends the ringing.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            SharedPreferences pref = getApplicationContext().getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = pref.edit();
            // The counter lives in the named preferences file, not the default one; e.g. a stored
            // 3 becomes 4, and commit writes it synchronously before the alarm is stopped.
            int totalTimeoutNum = pref.getInt(Constants.PREFERENCES_KEY_TIMEOUT_NUM, 0);
            editor.putInt(Constants.PREFERENCES_KEY_TIMEOUT_NUM, totalTimeoutNum + 1);
            editor.commit();

            if (mTimeoutListener != null) {
                mTimeoutListener.onTimeout(mAlarmId);
            }
            AlarmItem alarmItem = SimpleAlarmManager
                    .getInstance(getApplicationContext())
                    .getAlarmItem(mAlarmId);

            if (alarmItem != null) {
                AlarmLogManager.getInstance(getApplicationContext()).
                        addLog("ALARM ID[" + alarmItem.getId() +
                                "] LABEL[" + alarmItem.getLabel() +
                                "] timeout.");
                // While the item exists the stop goes through SimpleAlarmManager; without an item
                // there is nothing to stop there, so sound and vibration are stopped directly in
                // the else branch.
                mAlarmManager.stopAlarm(alarmItem.getId());
            } else {
                AlarmLogManager.getInstance(getApplicationContext()).
                        addLog("ALARM ID[" + mAlarmId +
                                "] timeout.");
                stopSoundAndVibrator();
            }
        }
    };

    /**
     * Static entry point that carries the alarm id as an extra. A service started with
     * startForegroundService must call startForeground soon after, which onStartCommand does on
     * both of its paths.
     */
    public static void start(Context context, long alarmId) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.putExtra(Constants.INTENT_EXTRAS_ALARM_ID, alarmId);
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            // Android8以上ではstartForegroundServiceする
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    private final IBinder mBinder = new AlarmServiceBinder();

    /**
     * The binder hands out this service instance, so a bound client can call setTimeoutListener or
     * stopSoundAndVibrator.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Returning true asks the system to call onRebind, instead of onBind, when clients bind again
     * later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Runs once per service instance before the first onStartCommand; the vibrator and player
     * created here are reused by every later start command.
     */
    @Override
    public void onCreate () {
        super.onCreate();
        Log.d(TAG, "onCreate");

        mVibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        mMediaPlayer = new MediaPlayer();
        mAlarmManager = SimpleAlarmManager.getInstance(this);
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");

        Context context = getApplicationContext();
        // The application object must be a SimpleAlarmApplication, otherwise this cast throws
        // ClassCastException.
        SimpleAlarmApplication app = (SimpleAlarmApplication)context;

        int normalPriority;
        // On Android 8+ the channel importance takes over from this value.
        if (app.isInBackground()) {
            normalPriority = NotificationCompat.PRIORITY_HIGH;
        } else {
            normalPriority = NotificationCompat.PRIORITY_DEFAULT;
        }

        // A missing extra, or no intent at all when the system restarts the sticky service, gives
        // ALARM_ID_INVALID, so getAlarmItem below finds nothing and the service stops.
        long specifiedAlarmId = intent == null ? Constants.ALARM_ID_INVALID
                : intent.getLongExtra(Constants.INTENT_EXTRAS_ALARM_ID, Constants.ALARM_ID_INVALID);

        // 別のアラームが指定された場合は、それまでのアラームを止める
        long previousAlarmId = mAlarmId;
        // E.g. alarm 5 rings and a start for 7 arrives: mAlarmId becomes 7 before stopAlarm(5), so
        // the stop listener sees 5 as not current and leaves the new ringing alone. On the first
        // start the previous id is 0; a repeated start for the same id stops nothing.
        if (specifiedAlarmId != previousAlarmId) {
            mAlarmId = specifiedAlarmId;
            mAlarmManager.stopAlarm(previousAlarmId);
        }
        // Records the ringing id application-wide; stopSoundAndVibrator resets it to 0.
        app.setCurrentAlarmId(specifiedAlarmId);

        mAlarmId = specifiedAlarmId;

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel is created again on every start; the platform accepts a repeated create with
        // the same channel id.
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            //oreo 以上

            NotificationChannel channel = new NotificationChannel(
                    Constants.NOTIFICATION_CHANNEL_ID,
                    context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setImportance(NotificationManager.IMPORTANCE_HIGH);

            if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
                //10 以上
                channel.setAllowBubbles(true);
            }

            notificationManager.createNotificationChannel(channel);
        }

        SimpleAlarmManager alarmManager = SimpleAlarmManager.getInstance(context);

        AlarmItem alarmItem = alarmManager.getAlarmItem(specifiedAlarmId);

        if (alarmItem == null) {
            AlarmLogManager.getInstance(getApplicationContext()).
                    addLog("ALARM ID[" + specifiedAlarmId +
                            "] start cmd but cannot find alarm item.");

            // A service started with startForegroundService must call startForeground even when
            // it stops at once.
            if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
                // The bare notification only meets the foreground requirement; stopSelf below ends
                // the service right after.
                startForeground(startId, new NotificationCompat.Builder(context, Constants.NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.drawable.notification_icon_br).build());
            }
            // stopSelf(startId) stops the service only if no newer start request has arrived
            // since.
            stopSelf(startId);
            return START_NOT_STICKY;
        } else {
            AlarmLogManager.getInstance(getApplicationContext()).
                    addLog("ALARM ID[" + alarmItem.getId() +
                            "] LABEL[" + alarmItem.getLabel() +
                            "] start cmd.");
        }

        Log.d(TAG, "onStartCommand for alarm id[" + alarmItem.getId() + "]");

        // Activity 起動用Intent
        // flagsは, 次の通り:
        // * FLAG_ACTIVITY_NEW_TASK 呼び出し元とは違うタスクにAlarmActivityを所属させる.
        // * FLAG_ACTIVITY_SINGLE_TOP AlarmActivityの複数インスタンスができてしまうのを防ぐ.
        Intent alarmActIntent = new Intent(context, AlarmActivity.class);
        alarmActIntent.putExtra(Constants.INTENT_EXTRAS_ALARM_ID, alarmItem.getId());

        // 通知からAlarm Activityを開くためのPending intent.
        alarmActIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The alarm id, truncated to int, is the request code, so each alarm gets its own
        // PendingIntent; FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same
        // code.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) alarmItem.getId(), alarmActIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Registered on every start and cleared with null in onDestroy. The callback reads
        // mAlarmId when it runs, not when it was registered.
        alarmManager.setAlarmStopListener(new SimpleAlarmManager.AlarmStopListerner() {
            @Override
            public void onAlarmStopped(long alarmId) {
                Log.d(TAG, "onAlarmStopped for alarm id[" + alarmId + "]");
                // Only a stop for the current alarm silences the service; stops for other ids are
                // just logged.
                if (alarmId == mAlarmId) {
                    AlarmItem alarmItem = SimpleAlarmManager
                            .getInstance(getApplicationContext())
                            .getAlarmItem(mAlarmId);
                    if (alarmItem != null) {
                        AlarmLogManager.getInstance(getApplicationContext()).
                                addLog("ALARM ID[" + alarmItem.getId() +
                                        "] LABEL[" + alarmItem.getLabel() +
                                        "] stop in stop listener.");
                    } else {
                        AlarmLogManager.getInstance(getApplicationContext()).
                                addLog("ALARM ID[" + alarmId + "] stop current alarm in stop listener.");
                    }
                    stopSoundAndVibrator();
                } else {
                    AlarmLogManager.getInstance(getApplicationContext()).
                            addLog("ALARM ID[" + alarmId + "] stop not current alarm in stop listener. current[" + mAlarmId + "]");
                }

            }
        });

        // 既存の通知をすべて除去しておく.
        notificationManager.cancelAll();

        // Both the tap action and the full-screen intent open AlarmActivity for this alarm.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Constants.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_icon_br)
                .setContentTitle(context.getString(R.string.notification_title_alarm))
                .setContentText(alarmItem.getLabel())
                .setContentIntent(pendingIntent)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setColorized(true)
                .setColor(context.getColor(R.color.colorPrimaryDark))
                .setShowWhen(true)
                .setVibrate(new long[]{100})
                .setWhen(System.currentTimeMillis())
                // Set Alarm behavior.
                .setFullScreenIntent(pendingIntent, true);

        // Takes effect before Android 8; from then on the channel importance set above decides.
        builder.setPriority(normalPriority);

        Notification notification = builder.build();

        // 通知を実行中として扱い、ユーザが消せないようにする
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        // 通知を表示してforegroundサービスにする
        startForeground(startId, notification);
        // 1秒間 wakelockを取得する
        mPowerManager = (PowerManager)getApplicationContext().getSystemService(POWER_SERVICE);

        // The timed acquire releases the lock automatically after 1000 ms, keeping the CPU awake
        // while sound, vibration and the activity start up.
        mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        mWakeLock.acquire(1000);

        Log.d(TAG, "this: " + this + " wakelock: " + mWakeLock);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Vibration defaults to on when the preference was never set.
        if (pref.getBoolean(Constants.PREFERENCES_KEY_VIBRATION, true)) {
            // start vibrator
            if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
                VibrationEffect vibrationEffect = VibrationEffect.createWaveform(VIBRATION_PATTERN, 0);
                mVibrator.vibrate(vibrationEffect);
            } else {
                mVibrator.vibrate(VIBRATION_PATTERN, 0);
            }
        }

        // 着信音の取得. ストレージの権限がない場合はデフォルトの着信音を使う
        Uri uri = null;
        Ringtone ringtone = null;
        // Without storage permission the alarm's own ringtone may be unreadable, so the valid
        // default URI is used instead.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //ring tone permission取ってない場合
            uri = Utils.getValidRingtoneUri(this, null);

            if (uri != null) {
                ringtone = RingtoneManager.getRingtone(this, uri);
            }
        } else {
            //ring tone permission取ってる場合
            uri = Utils.getRingtoneUri(alarmItem.getRingtoneUriString());
            // The Ringtone object serves only as a null check; actual playback goes through
            // mMediaPlayer with uri.
            ringtone = Utils.getRingtone(this, alarmItem.getRingtoneUriString());
        }

        //create/play ringtone == stream
        if (ringtone != null) {
            // An IOException or SecurityException from setDataSource or prepare marks the saved
            // sound as unplayable and triggers the default-ringtone retry below.
            boolean playSuccess;
            try {

                playAlarm(uri, alarmItem);

                playSuccess = true;
            } catch (IOException e) {
                playSuccess = false;

            } catch (SecurityException e) {
                playSuccess = false;
            }

            if (playSuccess) {
                AlarmLogManager.getInstance(getApplicationContext()).
                        addLog("ALARM ID[" + alarmItem.getId() +
                                "] LABEL[" + alarmItem.getLabel() +
                                "] ring with orig.");
            } else {

                // 再生に失敗した場合は, デフォルトの着信音で再生してみる
                uri = Utils.getValidRingtoneUri(this, null);

                // A null default URI leaves the alarm silent, with no log entry.
                if (uri != null) {
                    ringtone = RingtoneManager.getRingtone(this, uri);
                    if (ringtone == null) {
                        AlarmLogManager.getInstance(getApplicationContext()).
                                addLog("ALARM ID[" + alarmItem.getId() +
                                        "] LABEL[" + alarmItem.getLabel() +
                                        "] cannot ring. no valid uri.");
                    } else {
                        try {
                            playAlarm(uri, alarmItem);

                            AlarmLogManager.getInstance(getApplicationContext()).
                                    addLog("ALARM ID[" + alarmItem.getId() +
                                            "] LABEL[" + alarmItem.getLabel() +
                                            "] ring with backup.");
                        } catch (IOException e) {
                            AlarmLogManager.getInstance(getApplicationContext()).
                                    addLog("ALARM ID[" + alarmItem.getId() +
                                            "] LABEL[" + alarmItem.getLabel() +
                                            "] failed to ring. invalid backup uri.");
                            e.printStackTrace();
                        } catch (SecurityException e) {
                            AlarmLogManager.getInstance(getApplicationContext()).
                                    addLog("ALARM ID[" + alarmItem.getId() +
                                            "] LABEL[" + alarmItem.getLabel() +
                                            "] failed to ring. invalid backup uri.");
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // setType with the alarm id keeps each alarm's intent distinct in Intent.filterEquals. The
        // activity is started directly as well as through the notification's full-screen intent.
        Intent activityIntent = new Intent(context, com.welmero.simplealarm.AlarmActivity.class);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activityIntent.setType(String.valueOf(specifiedAlarmId));
        activityIntent.putExtra(Constants.INTENT_EXTRAS_ALARM_ID, specifiedAlarmId);

        Log.d(TAG, "request start alarm activity");
        startActivity(activityIntent);

        // Cancels a timeout left by an earlier start, so at most one is pending and the ten
        // minutes restart with each start.
        if (mTimeoutHandler != null) {
            mTimeoutHandler.removeCallbacks(mRunnable);
            mTimeoutHandler = null;
        }

        // The timeout is off unless the default-preferences switch was turned on.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(Constants.PREFERENCES_KEY_TIMEOUT, false)) {
            mTimeoutHandler = new Handler();
            mTimeoutHandler.postDelayed(mRunnable, TIMEOUT_MILLIS);
        }

        // この値は、タスクをkillされた際にどうなるか、の設定
        return START_STICKY;
    }

    /**
     * reset returns the reused player to idle whatever its last state was, so setDataSource is
     * allowed. prepare runs synchronously, and IOException or SecurityException reach
     * onStartCommand for its fallback.
     */
    private void playAlarm(Uri uri, AlarmItem alarmItem) throws IOException, SecurityException {

        Log.d(TAG, "media player position: " + mMediaPlayer.getCurrentPosition());

        mMediaPlayer.reset();
        // Set media player data source on media player.
        // This may cause SeculityException during reading file.
        mMediaPlayer.setDataSource(this, uri);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
        mMediaPlayer.setLooping(true);

        mMediaPlayer.prepare();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // アラームごとの音量設定が有効な場合
        if (pref.getBoolean(Constants.PREFERENCES_KEY_VOLUME_EACH, false)) {

            AudioManager audioManager = ((AudioManager)getSystemService(AUDIO_SERVICE));
            int volumeLevel = alarmItem.getVolume();
            try {
                if (volumeLevel == 0) {

                    if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_MUTE, 0);
                    } else {
                        audioManager.setStreamMute(AudioManager.STREAM_ALARM, true);
                    }
                    mMediaPlayer.setVolume(0.0f, 0.0f);
                } else {
                    if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_UNMUTE, 0);
                    } else {
                        audioManager.setStreamMute(AudioManager.STREAM_ALARM, false);
                    }
                    mMediaPlayer.setVolume(1.0f, 1.0f);
                }

                // Runs for both branches, so a level of 0 also sets the stream index to 0 after
                // muting.
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, volumeLevel, 0); //last 0 is flag.
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }


        Log.d(TAG, "[PLAY DEBUG] start to play alarm in the service.");

        mMediaPlayer.start();
    }

    /**
     * Stops vibration, drops any pending timeout and stops playback. It then clears the current id
     * here and in the application, removes the notification with stopForeground(true) and stops
     * the service. The player stays allocated for a later reset in playAlarm.
     */
    public void stopSoundAndVibrator(){

        //stop ringing
        forceStopVibrator();

        if (mTimeoutHandler != null) {
            mTimeoutHandler.removeCallbacks(mRunnable);
            mTimeoutHandler = null;
        }

        //stop bgm
        if (mMediaPlayer != null) {
            Log.d(TAG, "[PLAY DEBUG] stop to play alarm in the service.");
            mMediaPlayer.stop();
        }

        mAlarmId = 0;

        Context context = getApplicationContext();
        SimpleAlarmApplication app = (SimpleAlarmApplication)context;
        app.setCurrentAlarmId(0);

        Log.d(TAG, "stop forground.");
        stopForeground(true);

        stopSelf();
    }

    /**
     * Package-private; a bound client calls it through the instance returned by
     * AlarmServiceBinder.getService.
     */
    void setTimeoutListener(TimeoutListener timeoutListener) {
        mTimeoutListener = timeoutListener;
    }

    /**
     * Clears the stop listener first so no callback reaches this dead instance, then frees the
     * vibrator, player and wake lock.
     */
    @Override
    public void onDestroy () {
        Log.d(TAG, "onDestroy");

        // Stop listening.
        SimpleAlarmManager.getInstance(getApplicationContext()).setAlarmStopListener(null);

        Log.d(TAG, "[PLAY DEBUG] stop to play alarm in the service.");

        //stop ringing
        forceStopVibrator();
        //stop bgm
        mMediaPlayer.stop();
        mMediaPlayer.release();
        mMediaPlayer = null;

        Log.d(TAG, "this: " + this + " wakelock: " + mWakeLock);
        if (mWakeLock != null) {
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
    }

    /**
     * Starts a one-shot pattern (0 ms wait, 2000 ms on, repeat -1) that takes the place of any
     * looping waveform, then cancels it at once.
     */
    private void forceStopVibrator() {
        if (mVibrator != null) {
            mVibrator.vibrate(new long[]{0, 2000}, -1);
            mVibrator.cancel();
        }
    }

    public class AlarmServiceBinder extends Binder {
        AlarmService getService() {
            return AlarmService.this;
        }
    }

    /**
     * Called with the id of the alarm that reached its timeout, before the service stops that
     * alarm.
     */
    public interface TimeoutListener {
        void onTimeout(long alarmId);
    }
}
