/*
 * Picks one theme detector for the whole process when the class loads, based on os.name and, on
 * Linux, XDG_CURRENT_DESKTOP. When neither matches, it falls back to a detector that reports light
 * and never notifies. Callers fetch it with getInstance, ask isDark for the current state and
 * register listeners to hear about changes. The first registration submits the subclass's run to a
 * single-thread executor, and removing the last listener cancels it with an interrupt. Subclasses
 * read the shared listeners set from that executor thread.
 */
package org.dravevo.zms.ui.theme;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.dravevo.zms.util.Log;
import org.jetbrains.annotations.NotNull;

public abstract class OSThemeDetector implements Runnable {
    private static final String LOG_TAG = OSThemeDetector.class.getSimpleName();

    private static final OSThemeDetector INSTANCE = createInstance();

    private static OSThemeDetector createInstance() {
        // Locale.ROOT keeps the lowercasing independent of the default locale.
        String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        if (os.startsWith("linux")) {
            String desktop = System.getenv("XDG_CURRENT_DESKTOP");
            // The match is exact apart from case, so a combined value such as "ubuntu:GNOME" falls
            // through to the unsupported branch.
            if ("GNOME".equalsIgnoreCase(desktop)) {
                return new LinuxGNOMEOSThemeDetector();
            } else if ("KDE".equalsIgnoreCase(desktop)) {
                return new LinuxKDEOSThemeDetector();
            } else {
                Log.e(LOG_TAG, "Linux with unsupported desktop environment \"" + desktop + "\"");
            }
        } else if (os.startsWith("windows")) {
            return new WindowsOSThemeDetector();
        } else {
            Log.e(LOG_TAG, "Unsupported OS \"" + os + "\"");
        }

        // Reached for unsupported Linux desktops and any other system; its run returns at once, so
        // listeners are never called.
        return new OSThemeDetector() {
            @Override
            public void run() {
            }

            @Override
            public boolean isDark() {
                return false;
            }
        };
    }

    public static OSThemeDetector getInstance() {
        return INSTANCE;
    }

    /**
     * There is one thread, so a newly submitted run waits until any earlier run has returned.
     */
    private final ExecutorService detectorExecutor = Executors.newSingleThreadExecutor();
    /**
     * Non-null while a run is submitted; this is what tells registerListener whether detection
     * still has to be started.
     */
    private Future<?> detectorFuture;
    /**
     * A set, so registering the same listener twice adds it once. Listeners are called from the
     * executor thread, which iterates the set while other threads may change it.
     */
    protected final Set<Consumer<Boolean>> listeners = new CopyOnWriteArraySet<>();

    public abstract boolean isDark();

    public void registerListener(@NotNull Consumer<Boolean> listener) {
        listeners.add(listener);

        // Only the first listener starts detection, either after creation or after all listeners
        // were removed; later listeners join the loop already running.
        if (detectorFuture == null) {
            detectorFuture = detectorExecutor.submit(this);
        }
    }

    public void unregisterListener(@NotNull Consumer<Boolean> listener) {
        listeners.remove(listener);

        // Detection stops only once the set is empty. The executor itself stays alive, so the next
        // registration can submit run again.
        if (listeners.isEmpty() && detectorFuture != null) {
            detectorFuture.cancel(true);
            detectorFuture = null;
        }
    }

}
