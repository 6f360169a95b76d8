/*
 * Exercises UpdateProvider through the content resolver. It serves only APK_URI, backed by the
 * file that apkFile() names, reporting the package-archive MIME type, a fixed display name and the
 * file's size. It opens that file for reading only and refuses other URIs, writes, inserts,
 * updates and deletes.
 */
package ru.valnodex.aicourse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    @Test
    public void servesTheVerifiedApkReadOnly() throws Exception {
        File apk = UpdateProvider.apkFile(context);
        // Creates the parent directory, since no download has run in this test.
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[]{1, 2, 3});

        assertEquals("application/vnd.android.package-archive", resolver.getType(UpdateProvider.APK_URI));
        try (Cursor cursor = resolver.query(UpdateProvider.APK_URI, null, null, null, null)) {
            cursor.moveToFirst();
            // The display name is fixed, and the size is read from the 3-byte file.
            assertEquals("ai-course-update.apk", cursor.getString(cursor.getColumnIndexOrThrow("_display_name")));
            assertEquals(3, cursor.getLong(cursor.getColumnIndexOrThrow("_size")));
        }
        try (InputStream input = resolver.openInputStream(UpdateProvider.APK_URI)) {
            assertArrayEquals(new byte[]{1, 2, 3}, input.readAllBytes());
        }
    }

    @Test
    public void refusesOtherUrisWritesAndChanges() {
        // Any other path under the authority is refused with IllegalArgumentException.
        Uri other = Uri.parse("content://" + UpdateProvider.AUTHORITY + "/apk/other");
        assertThrows(IllegalArgumentException.class, () -> resolver.getType(other));
        assertThrows(IllegalArgumentException.class, () -> resolver.query(other, null, null, null, null));
        // A write open is refused as a missing file, while insert, update and delete throw
        // UnsupportedOperationException.
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(UpdateProvider.APK_URI));
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(UpdateProvider.APK_URI, new ContentValues()));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(UpdateProvider.APK_URI, new ContentValues(), null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(UpdateProvider.APK_URI, null, null));
    }
}
