/*
 * Every hook returns a fixed default: rulesOff and testVersions report false, manifestUrl passes
 * its url through, and the void hooks do nothing.
 */
package ru.obtatix.vpn;

import android.app.Activity;
import android.content.Context;

import java.io.File;

/** Hooks of the QA flavour; inert in this build. */
final class QaHooks {
    private QaHooks() {
    }

    static boolean rulesOff(Context context, File dir, String uuid) {
        return false;
    }

    static void connDebug(int port, String secret) {
    }

    static void beforeUpdateCheck(Activity activity) {
    }

    /**
     * Returning the argument unchanged keeps the caller's manifest address in effect.
     */
    static String manifestUrl(Activity activity, String url) {
        return url;
    }

    static boolean testVersions(Activity activity) {
        return false;
    }
}
