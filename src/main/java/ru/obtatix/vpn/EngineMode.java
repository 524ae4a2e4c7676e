/*
 * Reads a boolean flag from the application's manifest meta-data to tell whether the native
 * AmneziaWG pilot is enabled, and supplies a two-language description of that test mode.
 */
package ru.obtatix.vpn;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

final class EngineMode {
    static boolean nativeAwg(Context context) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // A missing meta-data bundle, a missing key or a failed package lookup all yield
            // false.
            return metaData != null && metaData.getBoolean("ru.obtatix.vpn.NATIVE_AWG_PILOT", false);
        } catch (PackageManager.NameNotFoundException ignored) { return false; }
    }

    static String description() {
        // The Russian text is passed first and the English second.
        return VpnConflict.text(
                "AmneziaWG · тест. Подключение с отдельными маршрутами пока недоступно: ваши исключения должны сохраниться. Рабочее приложение установлено отдельно.",
                "AmneziaWG test. Connections requiring separate routes are not yet available: your exceptions must be preserved. The stable app remains installed separately.");
    }
}
