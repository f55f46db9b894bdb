/*
 * Stand-in for the OS credential store library (not served by any registry): only the members
 * that the desktop client calls.
 */
package org.dravevo.credentialstorage;

import java.nio.file.Path;

import org.dravevo.credentialstorage.model.StoredCredential;

/**
 * Hands out the credential store. This stand-in has no OS key ring: it keeps each credential in a
 * file readable by its owner only, under the user's config directory, so that it lasts from one
 * run to the next.
 */
public class StorageProvider {

    public enum SecureOption {
        /**
         * Only a store that no other user can read will do.
         */
        REQUIRED
    }

    /**
     * @param persistent   Whether credentials outlast the process; this stand-in always keeps them
     *                     on disk.
     * @param secureOption How secure the store must be.
     */
    public static SecretStore<StoredCredential> getCredentialStorage(boolean persistent, SecureOption secureOption) {
        return new FileCredentialStore(Path.of(System.getProperty("user.home"), ".config", "dravevo-credentials"));
    }
}
