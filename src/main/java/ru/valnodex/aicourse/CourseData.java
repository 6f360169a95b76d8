/*
 * Loads course.json from the assets once per process and caches the parsed object; lesson lookups
 * and tutor context read from that cache.
 */
package ru.valnodex.aicourse;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class CourseData {
    /**
     * Set once under the lock in load and never cleared.
     */
    private static JSONObject cached;

    /**
     * Reads the whole stream and always closes it. The size is checked before each chunk is
     * written, so a file over the maximum fails as soon as it is exceeded. The bytes are decoded
     * as UTF-8.
     */
    static String read(InputStream stream, int maximum) throws Exception {
        try (stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                if (output.size() + count > maximum) {
                    throw new Exception("Слишком большой файл");
                }
                output.write(buffer, 0, count);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    static synchronized JSONObject load(Context context) throws Exception {
        if (cached == null) {
            cached = new JSONObject(read(context.getAssets().open("course.json"), 6_000_000));
        }
        return cached;
    }

    static JSONObject lesson(Context context, String id) throws Exception {
        // The id must be a lowercase letter followed by 1 to 60 lowercase letters, digits or
        // hyphens: "intro-1" passes and "A1" fails. A bad format and a missing lesson raise the
        // same exception.
        if (id == null || !id.matches("[a-z][a-z0-9-]{1,60}")) {
            throw new Exception("Неизвестный урок");
        }
        JSONArray lessons = load(context).getJSONArray("lessons");
        for (int index = 0; index < lessons.length(); index++) {
            if (id.equals(lessons.getJSONObject(index).optString("id"))) {
                return lessons.getJSONObject(index);
            }
        }
        throw new Exception("Неизвестный урок");
    }

    /**
     * Resolves the lesson's source ids in their listed order. Ids that are not found are skipped,
     * and duplicates produce repeated entries.
     */
    static String tutorContext(Context context, String id) throws Exception {
        JSONObject lesson = lesson(context, id);
        JSONArray sourceIds = lesson.optJSONArray("sources");
        JSONArray knownSources = load(context).getJSONArray("sources");
        JSONArray sources = new JSONArray();
        if (sourceIds != null) {
            for (int index = 0; index < sourceIds.length(); index++) {
                for (int item = 0; item < knownSources.length(); item++) {
                    JSONObject source = knownSources.getJSONObject(item);
                    if (sourceIds.getString(index).equals(source.optString("id"))) {
                        sources.put(source);
                    }
                }
            }
        }
        return new JSONObject()
                .put("courseChecked", load(context).optString("checked"))
                .put("lesson", lesson)
                .put("sources", sources)
                .toString();
    }
}
