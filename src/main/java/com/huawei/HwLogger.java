/*
 * Formats a message with String.format and writes it to the Android debug log under one fixed tag.
 */
package com.huawei;

import android.util.Log;

public final class HwLogger {

    private HwLogger() {
    }

    public static final void d(final String format, final Object... args) {
        Log.d("DlnaPlayerDep", String.format(format, args));
    }
}
