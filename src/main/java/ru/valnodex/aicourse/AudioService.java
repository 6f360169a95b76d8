/*
 * Plays a lesson's MP3 from the app assets and reports progress as a small JSON object with id,
 * position and duration in seconds, a playing flag, speed and an optional error. Callers use the
 * static command method to send actions as intents and the static state method to read that JSON.
 * While the service runs, state returns the in-memory snapshot; otherwise it returns the copy
 * saved under "state" in the "audio" preferences. Each action ends in update, which rebuilds the
 * snapshot, saves it, and refreshes the media session and, on forced updates, the notification. A
 * main-looper ticker also calls update once a second.
 */
package ru.valnodex.aicourse;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.json.JSONObject;

/**
 * Foreground service that plays lesson audio and exposes it through audio focus,
 * a media session and notification actions, keeping a JSON snapshot of its state.
 */
public final class AudioService extends Service {
    /**
     * Action names shared by intents from command, the notification buttons and, for REWIND and
     * FORWARD, the media session's custom actions.
     */
    static final String PLAY = "play";
    static final String PAUSE = "pause";
    static final String SEEK = "seek";
    static final String SPEED = "speed";
    static final String REWIND = "rewind";
    static final String FORWARD = "forward";
    static final String STOP = "stop";

    /**
     * One notification id for startForeground, notify and cancel, so each refresh replaces the
     * same notification.
     */
    private static final int NOTIFICATION = 41;
    /**
     * True from onCreate until onDestroy; the static methods read it without locking.
     */
    private static volatile boolean active;
    /**
     * Last JSON built by update; it starts empty, so state falls back to preferences until the
     * first update.
     */
    private static volatile String snapshot = "";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AudioManager audioManager;
    private MediaSession session;
    private AudioFocusRequest focus;
    private MediaPlayer player;

    /**
     * An empty id means no lesson: resume will not load anything and update skips the notification
     * refresh.
     */
    private String id = "";
    private String title = "Практика ИИ";
    /**
     * Set only in the current player's prepared callback and cleared by releasePlayer; it guards
     * every MediaPlayer call that needs a prepared player.
     */
    private boolean prepared;
    /**
     * Whether playback is wanted; checked when preparation or the initial seek completes to decide
     * whether to start.
     */
    private boolean requestedPlay;
    /**
     * Set on a transient focus loss while playing, so that regaining focus restarts playback;
     * explicit user actions clear it.
     */
    private boolean resumeOnGain;
    private boolean focused;
    /**
     * Milliseconds to apply once prepared; update keeps it equal to the current position, so a
     * reload resumes there.
     */
    private long pendingPosition;
    /**
     * Wall-clock time of the last preferences write, used to limit unforced writes to one every 5
     * seconds.
     */
    private long persistedAt;
    private float speed = 1.0F;
    private String error = "";

    /**
     * With no running service nothing can be playing, so the saved copy is returned with playing
     * forced to false; a copy without an id gets default fields, and unparsable data yields the
     * fixed default.
     */
    static String state(Context context) {
        if (active && !snapshot.isEmpty()) return snapshot;
        try {
            SharedPreferences preferences = context.getSharedPreferences("audio", MODE_PRIVATE);
            JSONObject value = new JSONObject(preferences.getString("state", "{}")).put("playing", false);
            if (!value.has("id")) value.put("id", "").put("position", 0).put("duration", 0).put("speed", 1);
            return value.toString();
        } catch (Exception ignored) {
            return "{\"id\":\"\",\"position\":0,\"duration\":0,\"playing\":false,\"speed\":1}";
        }
    }

    /**
     * The position argument is seconds for PLAY and SEEK but the speed itself for SPEED; a NaN or
     * infinite value is sent as 0.
     */
    static void command(Context context, String action, String lessonId, double position) {
        Intent intent = new Intent(context, AudioService.class).setAction(action);
        if (lessonId != null) {
            intent.putExtra("id", lessonId);
        }
        intent.putExtra("value", Double.isFinite(position) ? position : 0.0);
        // PLAY always starts the service in the foreground; other actions are delivered only to a
        // running service, so they never start one.
        if (PLAY.equals(action)) {
            context.startForegroundService(intent);
        } else if (active) {
            context.startService(intent);
        } else if (SPEED.equals(action)) {
            try {
                JSONObject state = new JSONObject(state(context))
                        .put("speed", Math.max(0.5, Math.min(2.0, position)));
                context.getSharedPreferences("audio", MODE_PRIVATE)
                        .edit().putString("state", state.toString()).apply();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        active = true;
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        // On gain, playback restarts only if a transient loss had paused it. On any loss playback
        // pauses without releasing focus, and resumeOnGain is set for non-permanent losses while
        // playing: LOSS_TRANSIENT while playing gives true, LOSS gives false. Ducking events also
        // pause, because of setWillPauseWhenDucked.
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attributes)
                .setWillPauseWhenDucked(true)
                .setOnAudioFocusChangeListener(change -> {
                    if (change == AudioManager.AUDIOFOCUS_GAIN) {
                        focused = true;
                        if (resumeOnGain) {
                            resumeOnGain = false;
                            playPrepared();
                        }
                    } else {
                        focused = false;
                        // Read before pause, which stops the player and would make it report
                        // false.
                        boolean wasPlaying = isPlaying();
                        pause(false);
                        resumeOnGain = change != AudioManager.AUDIOFOCUS_LOSS && wasPlaying;
                    }
                }, handler)
                .build();

        // The session mirrors the intent actions: each callback calls the same private method, and
        // rewind or forward moves 15 000 ms.
        session = new MediaSession(this, "Практика ИИ");
        session.setPlaybackToLocal(attributes);
        session.setSessionActivity(PendingIntent.getActivity(
                this,
                0,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        session.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() {
                resume();
            }

            @Override
            public void onPause() {
                pause(true);
            }

            @Override
            public void onStop() {
                stopPlayback();
            }

            @Override
            public void onSeekTo(long position) {
                seek(position);
            }

            @Override
            public void onRewind() {
                // seek clamps to zero, so rewinding at 10 000 ms goes to -5 000 and then to 0.
                seek(position() - 15_000);
            }

            @Override
            public void onFastForward() {
                seek(position() + 15_000);
            }

            @Override
            public void onSetPlaybackSpeed(float value) {
                changeSpeed(value);
            }

            @Override
            public void onCustomAction(String customAction, Bundle extras) {
                if (REWIND.equals(customAction)) seek(position() - 15_000);
                else if (FORWARD.equals(customAction)) seek(position() + 15_000);
            }
        }, handler);
        session.setActive(true);
        // The "lessons" channel must exist before startForeground builds a notification on it; low
        // importance keeps updates silent.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                "lessons", "Аудиоуроки", NotificationManager.IMPORTANCE_LOW));
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // From API 33 the receiver is registered with an explicit not-exported flag; the system's
        // becoming-noisy broadcast still reaches it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(noisy, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(noisy, filter);
        }

        // Restores the last lesson, speed and position without creating a player; a saved position
        // of 12.5 becomes 12 500 ms. An id that CourseData.lesson rejects is reset to empty, so
        // resume will not load it.
        try {
            JSONObject saved = new JSONObject(getSharedPreferences("audio", MODE_PRIVATE)
                    .getString("state", "{}"));
            id = saved.optString("id", "");
            speed = (float) Math.max(0.5, Math.min(2.0, saved.optDouble("speed", 1)));
            pendingPosition = (long) (saved.optDouble("position", 0) * 1000);
            if (!id.isEmpty()) title = CourseData.lesson(this, id).optString("title", title);
        } catch (Exception ignored) {
            id = "";
        }
        // With no player yet, this publishes the restored pendingPosition and a duration of 0.
        update(true);
        handler.post(ticker);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means a restart with no pending command, so the service stops itself.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        if (PLAY.equals(action)) {
            // Runs before any loading, so a service started with startForegroundService enters the
            // foreground even if load then fails.
            startForeground(NOTIFICATION, notification());
            String lessonId = intent.getStringExtra("id");
            // Seconds become milliseconds and negatives become 0. An unknown lesson or one not yet
            // prepared is loaded from scratch; only an already prepared lesson with the same id is
            // seeked in place.
            long milliseconds = (long) (Math.max(0, intent.getDoubleExtra("value", 0)) * 1000);
            if (lessonId == null) resume();
            else if (lessonId.equals(id) && prepared) {
                seek(milliseconds);
                resume();
            } else load(lessonId, milliseconds);
        } else if (PAUSE.equals(action)) {
            pause(true);
        } else if (SEEK.equals(action)) {
            seek((long) (intent.getDoubleExtra("value", 0) * 1000));
        } else if (SPEED.equals(action)) {
            changeSpeed((float) intent.getDoubleExtra("value", 1));
        } else if (REWIND.equals(action)) {
            seek(position() - 15_000);
        } else if (FORWARD.equals(action)) {
            seek(position() + 15_000);
        } else if (STOP.equals(action)) {
            stopPlayback();
        }
        return START_NOT_STICKY;
    }

    /**
     * Releases the previous player first, then builds a new one for "audio/<id>.mp3".
     * CourseData.lesson validates the id before it is used in the asset path. Any exception during
     * setup, such as an unknown lesson or a missing asset, goes to fail. Preparation is
     * asynchronous, so the update at the end still reports duration 0.
     */
    private void load(String lessonId, long milliseconds) {
        error = "";
        requestedPlay = true;
        resumeOnGain = false;
        releasePlayer();
        try {
            JSONObject lesson = CourseData.lesson(this, lessonId);
            id = lessonId;
            title = lesson.optString("title", "Аудиоурок");
            pendingPosition = milliseconds;
            prepared = false;
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            player.setWakeMode(this, android.os.PowerManager.PARTIAL_WAKE_LOCK);
            // Assets are read through an offset and length inside the descriptor; the descriptor
            // is closed once the data source is set.
            try (AssetFileDescriptor descriptor = getAssets().openFd("audio/" + id + ".mp3")) {
                player.setDataSource(
                        descriptor.getFileDescriptor(),
                        descriptor.getStartOffset(),
                        descriptor.getLength());
            }
            player.setOnPreparedListener(mediaPlayer -> {
                // Ignores callbacks from a player that a later load has already replaced.
                if (mediaPlayer != player) return;
                prepared = true;
                try {
                    // Setting playback params can start a prepared player, so it is paused
                    // straight away; if the speed is rejected, speed falls back to 1.
                    mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
                    mediaPlayer.pause();
                } catch (Exception rejected) {
                    speed = 1;
                }
                // Clamps the target below the end: a pending 300 000 ms on a 240 000 ms track
                // becomes 239 999. Playback starts only after the seek completes, and the listener
                // removes itself so later seeks do not trigger playback.
                long targetPosition = Math.min(
                        pendingPosition,
                        Math.max(0, mediaPlayer.getDuration() - 1));
                if (targetPosition > 0) {
                    mediaPlayer.setOnSeekCompleteListener(completed -> {
                        completed.setOnSeekCompleteListener(null);
                        if (requestedPlay) playPrepared();
                        else update(true);
                    });
                    mediaPlayer.seekTo((int) targetPosition);
                } else {
                    if (requestedPlay) playPrepared();
                    else update(true);
                }
            });
            // On reaching the end, the service clears the play request and releases focus; the
            // player stays prepared.
            player.setOnCompletionListener(mediaPlayer -> {
                requestedPlay = false;
                resumeOnGain = false;
                abandon();
                update(true);
            });
            player.setOnErrorListener((mediaPlayer, what, extra) -> {
                fail("Не удалось воспроизвести аудио. Попробуйте открыть урок заново.");
                // Returning true marks the error as handled, so the completion listener is not
                // called as well.
                return true;
            });
            player.prepareAsync();
            update(true);
        } catch (Exception ignored) {
            fail("Аудиофайл урока недоступен. Проверьте целостность установленного курса.");
        }
    }

    /**
     * Calls startForeground again so the notification shows and the service is back in the
     * foreground. With no player but a known lesson, as after a restore or a failure, the lesson
     * loads at pendingPosition. If a player is still preparing, requestedPlay lets the prepared
     * callback start it.
     */
    private void resume() {
        requestedPlay = true;
        resumeOnGain = false;
        startForeground(NOTIFICATION, notification());
        if (!prepared && player == null && !id.isEmpty()) {
            load(id, pendingPosition);
            return;
        }
        if (prepared) playPrepared();
    }

    /**
     * Focus is requested only when not already held; on denial the play request is dropped and a
     * message is stored for the snapshot.
     */
    private void playPrepared() {
        if (!prepared || player == null) return;
        requestedPlay = true;
        if (!focused) {
            focused = audioManager.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
        if (!focused) {
            error = "Звук занят другим приложением. Повторите воспроизведение позже.";
            requestedPlay = false;
            update(true);
            return;
        }
        try {
            error = "";
            player.start();
            update(true);
        } catch (Exception exception) {
            fail("Не удалось запустить аудио. Откройте урок заново.");
        }
    }

    /**
     * The focus listener passes false, which keeps focus and resumeOnGain so a regain can restart
     * playback; every other caller releases focus.
     */
    private void pause(boolean releaseFocus) {
        requestedPlay = false;
        if (releaseFocus) resumeOnGain = false;
        try {
            if (prepared && player != null && player.isPlaying()) player.pause();
        } catch (Exception ignored) {
        }
        if (releaseFocus) abandon();
        update(true);
    }

    private void seek(long milliseconds) {
        // Stored first, so a seek before preparation is applied once the player is prepared.
        pendingPosition = Math.max(0, milliseconds);
        try {
            if (prepared && player != null) {
                player.seekTo((int) Math.min(
                        pendingPosition,
                        Math.max(0, player.getDuration() - 1)));
            }
        } catch (Exception ignored) {
        }
        update(true);
    }

    private void changeSpeed(float value) {
        // NaN and infinite values are ignored; others are clamped, so 0.25 becomes 0.5.
        if (!Float.isFinite(value)) return;
        speed = Math.max(0.5F, Math.min(2.0F, value));
        try {
            if (prepared && player != null) {
                boolean playing = player.isPlaying();
                player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
                // Re-pauses a player that was not playing, because changing the params can start
                // it.
                if (!playing) player.pause();
            }
        } catch (Exception rejected) {
            error = "Эта скорость недоступна на устройстве.";
        }
        update(true);
    }

    /**
     * Current position in milliseconds, or pendingPosition when no prepared player exists.
     */
    private long position() {
        try {
            if (prepared && player != null) return player.getCurrentPosition();
        } catch (Exception ignored) {
        }
        return pendingPosition;
    }

    private boolean isPlaying() {
        try {
            return prepared && player != null && player.isPlaying();
        } catch (Exception ignored) {
            return false;
        }
    }

    private void abandon() {
        if (focused) audioManager.abandonAudioFocusRequest(focus);
        focused = false;
    }

    /**
     * Pauses first, then stores the message and releases the player, so the saved snapshot carries
     * the error with duration 0. The service then stops, and state later returns this saved copy.
     */
    private void fail(String message) {
        pause(true);
        error = message;
        releasePlayer();
        update(true);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            try {
                player.release();
            } catch (Exception ignored) {
            }
            player = null;
        }
        prepared = false;
    }

    private void stopPlayback() {
        pause(true);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /**
     * Each button has its own request code; FLAG_UPDATE_CURRENT refreshes an existing intent. Play
     * and pause share code 2 with different actions.
     */
    private PendingIntent action(String name, int code) {
        return PendingIntent.getService(
                this,
                code,
                new Intent(this, AudioService.class).setAction(name),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The text, the ongoing flag and the middle button follow isPlaying at build time. The compact
     * view shows only rewind, play/pause and forward.
     */
    private Notification notification() {
        Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent content = PendingIntent.getActivity(
                this,
                0,
                open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, "lessons")
                .setSmallIcon(R.drawable.ic_stat).setContentTitle(title)
                .setContentText(isPlaying() ? "Аудиоурок · " + speed + "×" : "Аудиоурок на паузе")
                .setContentIntent(content).setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setOngoing(isPlaying())
                .addAction(new Notification.Action.Builder(
                        android.R.drawable.ic_media_rew, "−15 секунд", action(REWIND, 1)).build())
                .addAction(new Notification.Action.Builder(
                        isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        isPlaying() ? "Пауза" : "Продолжить",
                        action(isPlaying() ? PAUSE : PLAY, 2)).build())
                .addAction(new Notification.Action.Builder(
                        android.R.drawable.ic_media_ff, "+15 секунд", action(FORWARD, 3)).build())
                .addAction(new Notification.Action.Builder(
                        android.R.drawable.ic_menu_close_clear_cancel, "Завершить", action(STOP, 4)).build())
                .setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2))
                .build();
    }

    /**
     * A forced update always saves to preferences and refreshes metadata and the notification. The
     * ticker's unforced update rebuilds the snapshot and the session state, saving only if more
     * than 5 s have passed. Positions are in milliseconds and are stored as seconds: 95 500
     * becomes 95.5.
     */
    private void update(boolean force) {
        try {
            long current = position();
            long total = prepared && player != null ? player.getDuration() : 0;
            JSONObject value = new JSONObject()
                    .put("id", id).put("position", current / 1000.0)
                    .put("duration", total / 1000.0).put("playing", isPlaying()).put("speed", speed);
            if (!error.isEmpty()) value.put("error", error);
            snapshot = value.toString();
            // Keeps pendingPosition current, so releasing the player or reloading the lesson
            // resumes from the last reported point.
            pendingPosition = current;
            if (force || System.currentTimeMillis() - persistedAt > 5_000) {
                getSharedPreferences("audio", MODE_PRIVATE).edit().putString("state", snapshot).apply();
                persistedAt = System.currentTimeMillis();
            }
            session.setPlaybackState(new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                            | PlaybackState.ACTION_STOP | PlaybackState.ACTION_REWIND
                            | PlaybackState.ACTION_FAST_FORWARD
                            | PlaybackState.ACTION_SEEK_TO | PlaybackState.ACTION_SET_PLAYBACK_SPEED)
                    .addCustomAction(REWIND, "−15 секунд", android.R.drawable.ic_media_rew)
                    .addCustomAction(FORWARD, "+15 секунд", android.R.drawable.ic_media_ff)
                    .setState(isPlaying() ? PlaybackState.STATE_PLAYING
                                    : prepared ? PlaybackState.STATE_PAUSED : PlaybackState.STATE_NONE,
                            current, isPlaying() ? speed : 0)
                    .build());
            if (force) {
                session.setMetadata(new MediaMetadata.Builder()
                        .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                        .putString(MediaMetadata.METADATA_KEY_ARTIST, "Практика ИИ")
                        .putLong(MediaMetadata.METADATA_KEY_DURATION, total).build());
                if (!id.isEmpty()) {
                    getSystemService(NotificationManager.class).notify(NOTIFICATION, notification());
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Audio becoming noisy, such as headphones being unplugged, pauses playback, releases focus
     * and rules out an automatic resume.
     */
    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            resumeOnGain = false;
            pause(true);
        }
    };

    /**
     * Reschedules itself every second until onDestroy clears the handler's callbacks.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            update(false);
            handler.postDelayed(this, 1_000);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: binding is not supported.
        return null;
    }

    @Override
    public void onDestroy() {
        // Pauses while the player still exists, so the final saved state holds the last position
        // with playing false.
        pause(true);
        active = false;
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        session.release();
        getSystemService(NotificationManager.class).cancel(NOTIFICATION);
        try {
            // Guarded, because unregistering a receiver that is not registered throws.
            unregisterReceiver(noisy);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }
}
