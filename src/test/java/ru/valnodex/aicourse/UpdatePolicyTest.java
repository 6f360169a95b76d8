/*
 * Unit tests for the two static checks in UpdatePolicy, run without the Android runtime.
 */
package ru.valnodex.aicourse;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpdatePolicyTest {
    @Test
    public void apkUrlMustBeTheUpdateHostsPlainHttpsApkPath() {
        // One accepted URL; each refused one differs in one part: plain http, another host, a
        // port, user info, a query, a fragment, a percent-escape, or a two-part version.
        assertTrue(UpdatePolicy.allowedApkUrl("https://updates.example/ai-course-1.2.3.apk"));
        for (String refused : new String[]{
                "http://updates.example/ai-course-1.2.3.apk",
                "https://course-updates.example/ai-course-1.2.3.apk",
                "https://updates.example:8443/ai-course-1.2.3.apk",
                "https://user@updates.example/ai-course-1.2.3.apk",
                "https://updates.example/ai-course-1.2.3.apk?x=1",
                "https://updates.example/ai-course-1.2.3.apk#x",
                "https://updates.example/ai-course-1.2.%33.apk",
                "https://updates.example/ai-course-1.2.apk",
                "not a url"}) {
            assertFalse(refused, UpdatePolicy.allowedApkUrl(refused));
        }
    }

    @Test
    public void signerSetsMustMatchOneToOne() {
        byte[] a = {1, 2}, b = {3, 4};
        // Order does not matter but counts do: duplicates, different lengths, empty signatures,
        // empty sets and null are all refused.
        assertTrue(UpdatePolicy.sameSignerSet(new byte[][]{a, b}, new byte[][]{b, a}));
        assertFalse(UpdatePolicy.sameSignerSet(new byte[][]{a, a}, new byte[][]{a, b}));
        assertFalse(UpdatePolicy.sameSignerSet(new byte[][]{a, b}, new byte[][]{a}));
        assertFalse(UpdatePolicy.sameSignerSet(new byte[][]{{}}, new byte[][]{{}}));
        assertFalse(UpdatePolicy.sameSignerSet(new byte[0][], new byte[0][]));
        assertFalse(UpdatePolicy.sameSignerSet(null, new byte[][]{a}));
    }
}
