/*
 * Stand-in for the OS credential store library (not served by any registry).
 */
package org.dravevo.credentialstorage;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Properties;

import org.dravevo.credentialstorage.model.StoredCredential;

/**
 * One properties file per credential, readable and writable by its owner only.
 */
class FileCredentialStore implements SecretStore<StoredCredential> {

    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";

    private final Path directory;

    FileCredentialStore(Path directory) {
        this.directory = directory;
    }

    private Path file(String name) {
        return directory.resolve(URLEncoder.encode(name, StandardCharsets.UTF_8) + ".properties");
    }

    @Override
    public StoredCredential get(String name) {
        Path file = file(name);
        if (!Files.isRegularFile(file)) {
            return null;
        }
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException e) {
            return null;
        }
        String password = properties.getProperty(PASSWORD);
        return new StoredCredential(properties.getProperty(USERNAME), password != null ? password.toCharArray() : null);
    }

    @Override
    public boolean add(String name, StoredCredential secret) {
        Properties properties = new Properties();
        properties.setProperty(USERNAME, secret.getUsername());
        properties.setProperty(PASSWORD, new String(secret.getPassword()));
        try {
            Files.createDirectories(directory, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
            Path file = file(name);
            Files.deleteIfExists(file);
            Files.createFile(file, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                properties.store(writer, null);
            }
            return true;
        } catch (IOException | UnsupportedOperationException e) {
            return false;
        }
    }
}
