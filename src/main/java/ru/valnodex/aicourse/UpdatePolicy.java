/*
 * Holds fixed rules for accepting an app update: the feed location, expected package name, a size
 * cap, a filter for APK download URLs and a signer-set comparison. Both checks are pure static
 * functions that return false rather than throw on bad input.
 */
package ru.valnodex.aicourse;

import java.net.URI;
import java.util.Arrays;

public final class UpdatePolicy {
    public static final String FEED = "https://updates.example/latest.json";
    public static final String PACKAGE = "ru.valnodex.aicourse";
    /**
     * 200 * 1024 * 1024 = 209,715,200 bytes; the L suffix keeps the product in long arithmetic.
     */
    public static final long MAX_APK = 200L * 1024 * 1024;
    private UpdatePolicy(){}

    public static boolean allowedApkUrl(String value){
        try {
            // A null or unparsable string throws here and lands in the catch, giving false.
            URI u = new URI(value);
            return "https".equals(u.getScheme())
                    && "updates.example".equals(u.getHost())
                    && u.getPort() == -1
                    && u.getRawUserInfo() == null
                    && u.getRawQuery() == null
                    && u.getRawFragment() == null
                    && u.getRawPath() != null
                    && u.getRawPath().equals(u.getPath())
                    && u.getPath().matches("/ai-course-[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}\\.apk");
        } catch (Exception e) { return false; }
    }
    /** A non-empty, one-to-one same-signer-set check.  Equality and count are both
     *  required, so absent, zero, stripped, truncated, duplicated, or altered entries
     *  cannot substitute for a certificate. */
    public static boolean sameSignerSet(byte[][] installed, byte[][] remote){
        if(installed == null || remote == null || installed.length == 0
                || installed.length != remote.length) return false;
        // Each remote entry can be consumed once, so installed {A,A} against remote {A,B} fails:
        // the second A finds index 0 used.
        boolean[] used = new boolean[remote.length];
        for(byte[] left: installed){
            // Remote nulls need no check, as Arrays.equals never matches them to a non-null left.
            if(left == null || left.length == 0) return false;
            boolean matched = false;
            for(int i=0;i<remote.length;i++){
                if(!used[i] && Arrays.equals(left, remote[i])){
                    used[i] = true;
                    matched = true;
                    break;
                }
            }
            if(!matched) return false;
        }
        return true;
    }
}
