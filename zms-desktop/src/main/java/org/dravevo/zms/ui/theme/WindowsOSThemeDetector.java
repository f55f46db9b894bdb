/*
 * Detects dark mode on Windows by running reg.exe to query AppsUseLightTheme under the current
 * user's Personalize key, reading dark when that value is 0. run polls isDark every 500 ms on the
 * base class's detector thread. It notifies listeners only when the result changes, keeping the
 * last result in previousValue, which the constructor seeds.
 */
package org.dravevo.zms.ui.theme;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.function.Consumer;

import org.dravevo.zms.util.Log;

public class WindowsOSThemeDetector extends OSThemeDetector {
    private static final String LOG_TAG = WindowsOSThemeDetector.class.getSimpleName();

    private static final String REG_COMMAND = "reg.exe";
    private static final String REG_PATH = "HKCU\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize";
    private static final String REG_KEY = "AppsUseLightTheme";
    /**
     * reg.exe prints DWORD values in hex, and a value of 0 here means apps do not use the light
     * theme.
     */
    private static final String VALUE_DARK = "0x0";

    private boolean previousValue;

    public WindowsOSThemeDetector() {
        previousValue = isDark();
    }

    @Override
    public boolean isDark() {
        try {
            Process proc = Runtime.getRuntime().exec(new String[]{
                    REG_COMMAND, "query", REG_PATH, "/V", REG_KEY
            });
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                 InputStream error = proc.getErrorStream(); OutputStream input = proc.getOutputStream()) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // reg.exe prints the key path on a line of its own before the value line, so
                    // only the line starting with the value name is checked. For example,
                    // "AppsUseLightTheme    REG_DWORD    0x0" ends with 0x0 and reads as dark,
                    // while 0x1 reads as light.
                    if (line.trim().startsWith(REG_KEY)) {
                        return line.trim().endsWith(VALUE_DARK);
                    }
                }
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Failed to get theme", e);
        }
        // Reached when no output line names the value or when the command fails, so light is the
        // default.
        return false;
    }

    @Override
    public void run() {
        while (true) {
            // The result is compared with the previous poll, which the constructor seeded, so an
            // unchanged theme never triggers listeners.
            boolean currentValue = isDark();
            if (currentValue != previousValue) {
                for (Consumer<Boolean> listener : listeners) {
                    listener.accept(currentValue);
                }
            }
            previousValue = currentValue;

            try {
                //noinspection BusyWait
                Thread.sleep(500);
            } catch (InterruptedException ignored) {
                // An interrupt from cancel(true) ends polling here. If it arrived during isDark,
                // the interrupt flag is still set and the sleep throws at once.
                return;
            }
        }
    }

}
