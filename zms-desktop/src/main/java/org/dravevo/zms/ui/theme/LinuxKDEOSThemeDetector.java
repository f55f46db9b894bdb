/*
 * Detects a dark KDE color scheme by running kreadconfig and checking whether the ColorScheme
 * value in kdeglobals contains "dark", ignoring case. There are no change notifications here.
 * Instead, run polls isDark every 500 ms and notifies listeners only when the result differs from
 * the previous poll. previousValue carries that result between polls, and the constructor seeds
 * it.
 */
package org.dravevo.zms.ui.theme;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.function.Consumer;

import org.dravevo.zms.util.Log;

public class LinuxKDEOSThemeDetector extends OSThemeDetector {
    private static final String LOG_TAG = LinuxKDEOSThemeDetector.class.getSimpleName();

    private static final String KREADCONFIG5_CMD = "kreadconfig5";
    private static final String KREADCONFIG6_CMD = "kreadconfig6";
    private static final String VALUE_DARK = "dark";

    /**
     * Kept per instance because the constructor may replace element 0 with the version-6 tool; the
     * remaining arguments are the same for both tools.
     */
    private final String[] kreadconfigCmd = new String[]{KREADCONFIG5_CMD, "--file", "kdeglobals", "--group", "General", "--key", "ColorScheme"};
    private boolean previousValue;

    public LinuxKDEOSThemeDetector() {
        String version = System.getenv("KDE_SESSION_VERSION");
        // Any other value, including an unset variable, keeps kreadconfig5.
        if ("6".equals(version)) {
            kreadconfigCmd[0] = KREADCONFIG6_CMD;
        }
        // Seeded with the current state so the first poll in run does not report an unchanged
        // theme as a change.
        previousValue = isDark();
    }

    @Override
    public boolean isDark() {
        try {
            Process proc = Runtime.getRuntime().exec(kreadconfigCmd);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                 InputStream error = proc.getErrorStream(); OutputStream input = proc.getOutputStream()) {
                String line = reader.readLine();
                // For example, "BreezeDark" lowercases to "breezedark", which contains "dark";
                // "BreezeClassic" does not.
                return line != null && line.toLowerCase().contains(VALUE_DARK.toLowerCase());
            }
        } catch (IOException ex) {
            Log.e(LOG_TAG, "Failed to get theme", ex);
            return false;
        }
    }

    @Override
    public void run() {
        while (true) {
            boolean currentValue = isDark();
            if (currentValue != previousValue) {
                for (Consumer<Boolean> listener : listeners) {
                    listener.accept(currentValue);
                }
            }
            // Updated on every pass, so each change is reported once, on the poll that first sees
            // it.
            previousValue = currentValue;

            try {
                //noinspection BusyWait
                Thread.sleep(500);
            } catch (InterruptedException ignored) {
                // An interrupt, such as the one from cancel(true) in unregisterListener, ends the
                // loop here. If it arrives during isDark, the thread's interrupt flag is still
                // set, so the sleep throws straight away.
                return;
            }
        }
    }

}
