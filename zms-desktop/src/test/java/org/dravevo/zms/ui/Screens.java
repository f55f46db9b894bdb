package org.dravevo.zms.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Finds and works the program's windows from a test thread.
 */
public class Screens {

    /**
     * Runs the task on the event thread and returns its result; a task that blocks the event
     * thread for a minute, such as a modal dialog nobody closes, fails the test instead of
     * hanging it.
     */
    public static <T> T onEdt(Callable<T> task) throws Exception {
        try {
            // Uses later plus get with a timeout rather than invokeAndWait, so a blocked event
            // thread ends in a TimeoutException.
            return later(task).get(60, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // Unwraps the result so the test sees the task's own exception, not the
            // ExecutionException around it.
            if (e.getCause() instanceof Exception exception) {
                throw exception;
            }
            throw (Error) e.getCause();
        }
    }

    public static void onEdt(Runnable task) throws Exception {
        onEdt(() -> {
            task.run();
            return null;
        });
    }

    /**
     * Starts the task on the event thread without waiting for it, for a click that opens a modal
     * dialog.
     */
    public static <T> FutureTask<T> later(Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        // FutureTask is a Runnable; get returns its result or rethrows its exception.
        SwingUtilities.invokeLater(future);
        return future;
    }

    /**
     * Polls the task on the event thread until it gives a value other than null, for up to a minute.
     * A poll that throws a runtime exception, as the screen is still being rebuilt, counts as null.
     */
    public static <T> T await(Callable<T> task) throws Exception {
        // Polls every 100 ms. Each poll is also bounded by onEdt's own minute.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            try {
                // Only a RuntimeException is retried. A checked exception from the task, or a
                // TimeoutException, ends the wait at once.
                T value = onEdt(task);
                if (value != null) {
                    return value;
                }
            } catch (RuntimeException e) {
                // not ready yet
            }
        }
        throw new AssertionError("Timed out waiting on the screen");
    }

    public static <T> List<T> all(Component root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The root itself is included. Children follow depth-first in component order, which
        // callers rely on for getFirst.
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
        // Returns the first showing window of the type in getWindows order. Null lets await keep
        // polling.
        for (Window window : Window.getWindows()) {
            if (type.isInstance(window) && window.isShowing()) {
                return type.cast(window);
            }
        }
        return null;
    }

    /**
     * Waits for a dialog that holds a component of the type, and returns that component.
     */
    public static <T> T dialogWith(Class<T> type) throws Exception {
        return await(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof Dialog && window.isShowing() && !all(window, type).isEmpty()) {
                    return all(window, type).getFirst();
                }
            }
            return null;
        });
    }

    /**
     * Waits for a message dialog, closes it and returns its message.
     */
    public static Object closeMessage() throws Exception {
        JOptionPane pane = dialogWith(JOptionPane.class);
        return onEdt(() -> {
            Object message = pane.getMessage();
            // The dialog that JOptionPane builds closes when the pane's value is set, as if OK
            // were pressed.
            pane.setValue(JOptionPane.OK_OPTION);
            return message;
        });
    }

    /**
     * The value of a private field of one of the program's screens.
     */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        try {
            // Looks only in the runtime class. A field declared in a superclass is not found and
            // fails with AssertionError.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
