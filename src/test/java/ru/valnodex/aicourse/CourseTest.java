/*
 * Checks the launch path and CourseData through the bridge the page uses, and holds static helpers
 * that the other tests reuse. launch() starts MainActivity from the package's launch intent,
 * page() finds the WebView set as the content view, and bridge() returns the object registered
 * under "Android". Tests cover the course and tutor JSON, the order of tutor sources, and the
 * refusal of bad ids and oversized reads.
 */
package ru.valnodex.aicourse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class CourseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Starts MainActivity as the launcher does. */
    static ActivityController<MainActivity> launch(Context context) {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Fails if the manifest's launcher entry names any activity but MainActivity.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() runs create, start and resume, so onResume has attached the update manager
        // before a test begins.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    static ShadowWebView page(MainActivity activity) {
        // MainActivity passes the WebView itself to setContentView, so it is the first child of
        // the content frame.
        return shadowOf((WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    }

    static MainActivity.Bridge bridge(MainActivity activity) {
        return (MainActivity.Bridge) page(activity).getJavascriptInterface("Android");
    }

    @Test
    public void launchShowsThePageAndTheBridgeHandsOverTheCourse() throws Exception {
        MainActivity activity = launch(context).get();
        assertEquals("file:///android_asset/index.html", page(activity).getLastLoadedUrl());
        MainActivity.Bridge bridge = bridge(activity);
        JSONArray lessons = new JSONObject(bridge.course()).getJSONArray("lessons");
        assertEquals("ai-basics", lessons.getJSONObject(0).getString("id"));
        JSONObject tutor = new JSONObject(bridge.tutorContext("prompting"));
        assertEquals("Как ставить задачу", tutor.getJSONObject("lesson").getString("title"));
        assertEquals("prompt-guide", tutor.getJSONArray("sources").getJSONObject(0).getString("id"));
        // An unknown lesson reaches the page as an error object rather than an exception.
        assertEquals("Неизвестный урок", new JSONObject(bridge.tutorContext("no-such-lesson")).getString("error"));
    }

    @Test
    public void tutorContextKeepsTheLessonsOrderSkipsUnknownAndRepeatsDuplicates() throws Exception {
        JSONObject course = CourseData.load(context);
        JSONObject lesson = CourseData.lesson(context, "ai-basics");
        JSONArray original = lesson.getJSONArray("sources");
        // Swaps in a source list with an unknown id and a repeated one; the finally block restores
        // the original list.
        lesson.put("sources", new JSONArray().put("checking").put("missing").put("glossary").put("checking"));
        try {
            JSONObject tutor = new JSONObject(CourseData.tutorContext(context, "ai-basics"));
            assertEquals(course.getString("checked"), tutor.getString("courseChecked"));
            JSONArray sources = tutor.getJSONArray("sources");
            // Four ids give three sources: the unknown id is dropped, the repeat of checking is
            // kept, and list order is preserved.
            assertEquals(3, sources.length());
            assertEquals("checking", sources.getJSONObject(0).getString("id"));
            assertEquals("glossary", sources.getJSONObject(1).getString("id"));
            assertEquals("checking", sources.getJSONObject(2).getString("id"));
        } finally {
            lesson.put("sources", original);
        }
    }

    @Test
    public void badIdsAndOversizedFilesAreRefused() throws Exception {
        // Refused ids: null, a single letter, an uppercase letter, a path, a dot, a leading digit,
        // and a well-formed but unknown id.
        for (String id : new String[]{null, "a", "Ai-basics", "../course", "ai.basics", "1lesson", "unknown-lesson"}) {
            assertThrows(String.valueOf(id), Exception.class, () -> CourseData.lesson(context, id));
        }
        // The size limit is inclusive: 10 bytes pass at limit 10, while 11 bytes throw.
        assertThrows(Exception.class, () -> CourseData.read(new ByteArrayInputStream(new byte[11]), 10));
        assertEquals(10, CourseData.read(new ByteArrayInputStream(new byte[10]), 10).length());
    }
}
