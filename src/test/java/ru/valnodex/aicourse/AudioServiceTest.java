/*
 * Drives the audio service end to end from the page's bridge under Robolectric. Each test sends
 * commands through MainActivity.Bridge.audio, then host() delivers the queued start intents to one
 * ServiceController and reads back the JSON state the page polls. The service field holds the
 * running instance between calls: host() builds it on the first intent and drops it once the
 * service stops itself, and tearDown destroys whatever is left. tick() advances the main looper by
 * one second so the service's ticker moves the position. Tests cover playback, clamping,
 * notification and media-session controls, focus and noisy-output pauses, restoring state in a new
 * service, and errors.
 */
package ru.valnodex.aicourse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until an intent starts the service and null again after it stops itself; the assertNull
     * checks in the tests read this.
     */
    private ServiceController<AudioService> service;
    private MainActivity.Bridge bridge;

    @Before
    public void setUp() {
        // The lesson MP3s are 20 s long; Robolectric's player is told so instead of decoding them.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20_000, 0));
        // The bridge is the object registered on the launched page's WebView, so commands take the
        // same path as the page's own calls.
        bridge = CourseTest.bridge(CourseTest.launch(app).get());
    }

    @After
    public void tearDown() {
        // host() has already destroyed and cleared a service that stopped itself, so only a
        // still-running one is destroyed here.
        if (service != null) service.destroy();
    }

    /** The host's part: runs each started intent in the service, as the system would, then lets it run. */
    private JSONObject host() throws Exception {
        // Drains every queued start intent in order, so several commands sent before one host()
        // call all reach the service.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // The controller is built from the first intent and then reused, so later intents
            // reach the same instance, as repeated starts do on a running service.
            if (service == null) service = Robolectric.buildService(AudioService.class, intent).create();
            service.withIntent(intent).startCommand(0, 1);
            // Idling after each command lets work posted by that command run before the next
            // intent arrives.
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // A service that called stopSelf is destroyed and forgotten here, which lets the stop
        // tests assert that service is null.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        // State is read through the bridge rather than the service, so it must answer even when no
        // service runs, as after a stop.
        return new JSONObject(bridge.audioState());
    }

    private JSONObject audio(String action, String id, double seconds) throws Exception {
        bridge.audio(action, id, seconds);
        return host();
    }

    /** One second of playback: the service's ticker refreshes the state that the page polls. */
    private JSONObject tick() throws Exception {
        // Moving the looper clock one second also moves the player's clock, so at speed 1 a
        // playing lesson advances by 1.0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return new JSONObject(bridge.audioState());
    }

    @Test
    public void listenToALessonFromTheScreen() throws Exception {
        // Duration 20 comes from the media info provider set in setUp, not from the file.
        JSONObject state = audio("play", "ai-basics", 5);
        assertEquals("ai-basics", state.getString("id"));
        assertEquals(5.0, state.getDouble("position"), 0.001);
        assertEquals(20.0, state.getDouble("duration"), 0.001);
        assertTrue(state.getBoolean("playing"));
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(41, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals(R.drawable.ic_stat, notification.getSmallIcon().getResId());
        assertEquals(4, notification.actions.length);
        tick();
        // Two ticks at speed 1 take the position from 5 to 7.
        assertEquals(7.0, tick().getDouble("position"), 0.001);

        assertFalse(audio("pause", "ai-basics", 0).getBoolean("playing"));
        audio("seek", "ai-basics", 12);
        // Seek while paused: the tick leaves the position at 12 because nothing plays.
        assertEquals(12.0, tick().getDouble("position"), 0.001);
        // A null id resumes the current lesson.
        assertTrue(audio("play", null, 0).getBoolean("playing"));
        assertEquals(1.5, audio("speed", "ai-basics", 1.5).getDouble("speed"), 0.001);

        // Stop ends the service, yet the state keeps position 12 for the page.
        state = audio("stop", "ai-basics", 0);
        assertNull(service);
        assertFalse(state.getBoolean("playing"));
        assertEquals(12.0, state.getDouble("position"), 0.001);
    }

    @Test
    public void positionsAndSpeedsAreClampedAndASpeedSetBeforePlaybackIsKept() throws Exception {
        // A speed set with no lesson starts no service, but the next play uses it.
        assertEquals(0.75, audio("speed", "ai-basics", 0.75).getDouble("speed"), 0.001);
        assertNull(service);
        JSONObject state = audio("play", "ai-basics", 5);
        assertEquals(0.75, state.getDouble("speed"), 0.001);
        audio("pause", "ai-basics", 0);
        // Rewind from 5 clamps at 0.
        audio("rewind", "ai-basics", 0);
        assertEquals(0.0, tick().getDouble("position"), 0.001);
        audio("seek", "ai-basics", 100);
        // A seek past the end is held just under the 20 s duration, at 19.999.
        assertEquals(19.999, tick().getDouble("position"), 0.001);
        audio("seek", "ai-basics", 10);
        // Forward steps 15 s: 10 + 15 = 25 is clamped to 19.999.
        audio("forward", "ai-basics", 0);
        assertEquals(19.999, tick().getDouble("position"), 0.001);
        // Speed is kept in 0.5 to 2.0: 5 becomes 2.0 and 0.1 becomes 0.5.
        assertEquals(2.0, audio("speed", "ai-basics", 5).getDouble("speed"), 0.001);
        assertEquals(0.5, audio("speed", "ai-basics", 0.1).getDouble("speed"), 0.001);
    }

    @Test
    public void notificationAndMediaSessionControlsReachThePlayer() throws Exception {
        audio("play", "ai-basics", 10);
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(41);
        assertEquals("Пауза", notification.actions[1].title);
        // Sending the pending intent queues a start intent, which the following host() delivers.
        notification.actions[1].actionIntent.send();
        assertFalse(host().getBoolean("playing"));
        // Action 0 rewinds 15 s from 10, clamped to 0.
        notification.actions[0].actionIntent.send();
        host();
        assertEquals(0.0, tick().getDouble("position"), 0.001);

        // The system's media controller: the callback that the service gave its session.
        MediaSession.Callback controls = ReflectionHelpers.getField(ReflectionHelpers.getField(
                ReflectionHelpers.getField(service.get(), "session"), "mCallback"), "mCallback");
        // Session callbacks act on the running service; host() is still called so posted work runs
        // before the state is read.
        controls.onPlay();
        assertTrue(host().getBoolean("playing"));
        controls.onPause();
        // onSeekTo takes milliseconds: 9000 gives 9.0.
        controls.onSeekTo(9_000);
        assertEquals(9.0, tick().getDouble("position"), 0.001);
        // Fast forward from 9: 9 + 15 = 24, clamped to 19.999.
        controls.onFastForward();
        assertEquals(19.999, tick().getDouble("position"), 0.001);
        // Rewind from 19.999 by 15 s gives 4.999.
        controls.onRewind();
        assertEquals(4.999, tick().getDouble("position"), 0.001);
        // The custom rewind from 4.999 clamps at 0, and the custom forward from 0 reaches 15.
        controls.onCustomAction(AudioService.REWIND, null);
        assertEquals(0.0, tick().getDouble("position"), 0.001);
        controls.onCustomAction(AudioService.FORWARD, null);
        assertEquals(15.0, tick().getDouble("position"), 0.001);
        controls.onSetPlaybackSpeed(1.25F);
        assertEquals(1.25, host().getDouble("speed"), 0.001);
        // onStop ends the service just as the page's stop command does.
        controls.onStop();
        host();
        assertNull(service);
    }

    @Test
    public void focusLossAndUnpluggedHeadphonesPause() throws Exception {
        audio("play", "ai-basics", 0);
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        // A transient loss pauses and a later gain resumes.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(host().getBoolean("playing"));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(host().getBoolean("playing"));
        // A permanent loss pauses, and a gain after it does not resume playback.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(host().getBoolean("playing"));

        assertTrue(audio("play", null, 0).getBoolean("playing"));
        // The becoming-noisy broadcast, sent when output is about to move off headphones, pauses
        // playback.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertFalse(host().getBoolean("playing"));
    }

    @Test
    public void aNewServiceRestoresTheLastLessonPositionAndSpeedWithoutPlaying() throws Exception {
        // Builds the state a later instance should find: lesson, position 8 and speed 1.25, left
        // paused.
        audio("play", "prompting", 0);
        audio("pause", "prompting", 0);
        audio("seek", "prompting", 8);
        audio("speed", "prompting", 1.25);
        tick();
        audio("stop", "prompting", 0);

        // A fresh service created without a start intent must restore lesson, position and speed
        // without playing.
        service = Robolectric.buildService(AudioService.class).create();
        JSONObject state = host();
        assertEquals("prompting", state.getString("id"));
        assertEquals(8.0, state.getDouble("position"), 0.001);
        assertEquals(1.25, state.getDouble("speed"), 0.001);
        assertFalse(state.getBoolean("playing"));
        // Play with a null id resumes the restored lesson from 8.
        state = audio("play", null, 0);
        assertTrue(state.getBoolean("playing"));
        assertEquals(8.0, state.getDouble("position"), 0.001);
    }

    @Test
    public void anUnknownLessonOrAMissingAudioFileEndsInAnError() throws Exception {
        // An unknown id fails, the state carries the error, and the service stops itself.
        JSONObject state = audio("play", "no-such-lesson", 0);
        assertFalse(state.getBoolean("playing"));
        assertTrue(state.getString("error").startsWith("Аудиофайл урока недоступен"));
        assertNull(service);

        JSONArray lessons = CourseData.load(app).getJSONArray("lessons");
        // Adds a lesson that has no audio entry; the finally block removes it so later tests see
        // the course unchanged.
        lessons.put(new JSONObject().put("id", "no-audio").put("title", "Без аудио"));
        try {
            state = audio("play", "no-audio", 0);
        } finally {
            lessons.remove(lessons.length() - 1);
        }
        assertFalse(state.getBoolean("playing"));
        assertTrue(state.getString("error").startsWith("Аудиофайл урока недоступен"));
    }
}
