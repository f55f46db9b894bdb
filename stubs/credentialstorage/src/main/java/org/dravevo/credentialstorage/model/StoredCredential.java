/*
 * Stand-in for the OS credential store library (not served by any registry): only the members
 * that the desktop client calls.
 */
package org.dravevo.credentialstorage.model;

import java.util.Arrays;

/**
 * A user name with its password.
 */
public class StoredCredential {

    private final String username;
    private final char[] password;

    public StoredCredential(String username, char[] password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public char[] getPassword() {
        return password;
    }

    /**
     * Overwrites the password in memory.
     */
    public void clear() {
        if (password != null) {
            Arrays.fill(password, '\0');
        }
    }
}
