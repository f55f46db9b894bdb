package org.dravevo.zms.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Finds and works the program's windows from a test thread.
 */
public class Screens {

    public static <T> T onEdt(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    /**
     * Polls the task on the event thread until it gives a value other than null, for up to a minute.
     */
    public static <T> T await(Callable<T> task) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            T value = onEdt(task);
            if (value != null) {
                return value;
            }
        }
        throw new AssertionError("Timed out waiting on the screen");
    }

    public static <T> List<T> all(Component root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof Container container) {
            for (Component child : container.getComponents()) {
                found.addAll(all(child, type));
            }
        }
        return found;
    }

    public static <T extends Window> T showing(Class<T> type) {
        for (Window window : Window.getWindows()) {
            if (type.isInstance(window) && window.isShowing()) {
                return type.cast(window);
            }
        }
        return null;
    }

    /**
     * Waits for a message dialog, closes it and returns its message.
     */
    public static Object closeMessage() throws Exception {
        JOptionPane pane = await(() -> {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && !all(window, JOptionPane.class).isEmpty()) {
                    return all(window, JOptionPane.class).getFirst();
                }
            }
            return null;
        });
        return onEdt(() -> {
            Object message = pane.getMessage();
            pane.setValue(JOptionPane.OK_OPTION);
            return message;
        });
    }
}
