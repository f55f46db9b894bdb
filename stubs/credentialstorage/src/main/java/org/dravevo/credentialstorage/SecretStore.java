/*
 * Stand-in for the OS credential store library (not served by any registry): only the members
 * that the desktop client calls.
 */
package org.dravevo.credentialstorage;

/**
 * A store of secrets, each under a name.
 */
public interface SecretStore<T> {

    /**
     * @return The secret stored under the name, or null if there is none.
     */
    T get(String name);

    /**
     * Stores the secret under the name, replacing any secret stored there before.
     *
     * @return Whether the secret was stored.
     */
    boolean add(String name, T secret);
}
