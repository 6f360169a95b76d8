package ru.valnodex.aicourse;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs MainActivity under Robolectric as the launcher would and prints what the screen
 * was given. Not part of the default test run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launch still checks that MainActivity is the launcher entry. Beyond that, this only
        // prints what the page received.
        MainActivity activity = CourseTest.launch(context).get();
        System.out.println("Страница: " + CourseTest.page(activity).getLastLoadedUrl());
        // The titles come through the bridge call the page makes, not from the asset directly.
        JSONArray lessons = new JSONObject(CourseTest.bridge(activity).course()).getJSONArray("lessons");
        for (int index = 0; index < lessons.length(); index++) {
            System.out.println("Урок: " + lessons.getJSONObject(index).getString("title"));
        }
    }
}
