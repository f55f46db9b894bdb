/*
 * Reads the GNOME color-scheme setting by running gsettings. isDark starts a one-shot "get"
 * process and checks its first output line for "prefer-dark". run executes on the base class's
 * detector thread. It keeps a "monitor" process open and pushes a boolean to every registered
 * listener for each "color-scheme:" line that process prints. Failures to start or read either
 * process are logged; isDark then reports light, and run ends.
 */
package org.dravevo.zms.ui.theme;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.function.Consumer;

import org.dravevo.zms.util.Log;

public class LinuxGNOMEOSThemeDetector extends OSThemeDetector {
    private static final String LOG_TAG = LinuxGNOMEOSThemeDetector.class.getSimpleName();

    private static final String GSETTINGS_CMD = "gsettings";
    private static final String DESKTOP_INTERFACE = "org.gnome.desktop.interface";
    private static final String KEY_COLOR_SCHEME = "color-scheme";
    private static final String VALUE_DARK = "prefer-dark";

    @Override
    public boolean isDark() {
        try {
            // Arguments go in as an array, so each one reaches gsettings whole, with no shell word
            // splitting.
            Process proc = Runtime.getRuntime().exec(new String[]{GSETTINGS_CMD, "get", DESKTOP_INTERFACE, KEY_COLOR_SCHEME});
            // The error and input streams are opened here only so the try closes them along with
            // the reader; nothing is read from or written to them.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                 InputStream error = proc.getErrorStream(); OutputStream input = proc.getOutputStream()) {
                String line = reader.readLine();
                // gsettings prints a quoted value such as 'prefer-dark', which contains still
                // finds; no output at all gives null and counts as light.
                return line != null && line.contains(VALUE_DARK);
            }
        } catch (IOException ex) {
            Log.e(LOG_TAG, "Failed to get theme", ex);
            return false;
        }
    }

    @Override
    public void run() {
        try {
            Process proc = Runtime.getRuntime().exec(new String[]{GSETTINGS_CMD, "monitor", DESKTOP_INTERFACE, KEY_COLOR_SCHEME});
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
                String line;
                // readLine blocks until the monitor prints a change, and the loop ends only when
                // the process's output closes.
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("color-scheme:")) {
                        // Any other value, such as 'default', notifies listeners with false.
                        boolean isDark = line.contains(VALUE_DARK);

                        for (Consumer<Boolean> listener : listeners) {
                            listener.accept(isDark);
                        }
                    }
                }
            }
        } catch (IOException ex) {
            Log.e(LOG_TAG, "Failed to monitor theme changes", ex);
        }
    }
}
