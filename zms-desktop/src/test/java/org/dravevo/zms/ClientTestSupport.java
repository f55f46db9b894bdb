package org.dravevo.zms;

import java.lang.reflect.Method;
import java.nio.file.Path;

import org.dravevo.zms.ui.LoginDialog;

/**
 * Starts the desktop program's own steps without its windows: initialize loads the config file,
 * and login is the callback that LoginDialog calls with what the user typed.
 */
public class ClientTestSupport {

    /**
     * A program as main() sets it up, with its config in the given file.
     */
    public static DravevoZMS initialize(Path configFile) throws Exception {
        DravevoZMS zms = new DravevoZMS();
        // Found by exact parameter types. If the program's signature changes, getDeclaredMethod
        // throws NoSuchMethodException. setAccessible lets this work whatever the method's access
        // is.
        invoke(zms, "initialize", new Class<?>[]{String.class}, configFile.toString());
        return zms;
    }

    /**
     * Logs in as LoginDialog's OK button does.
     */
    public static boolean login(DravevoZMS zms, String url, String username, String password) throws Exception {
        // The dialog argument is null, and the password goes in as a char array to match the
        // declared signature.
        return (boolean) invoke(zms, "login", new Class<?>[]{LoginDialog.class, String.class, String.class, char[].class},
                null, url, username, password.toCharArray());
    }

    private static Object invoke(DravevoZMS zms, String name, Class<?>[] types, Object... args) throws Exception {
        Method method = DravevoZMS.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        // An exception thrown by the program's method arrives wrapped in
        // InvocationTargetException.
        return method.invoke(zms, args);
    }
}
