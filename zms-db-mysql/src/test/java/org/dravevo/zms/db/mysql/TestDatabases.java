package org.dravevo.zms.db.mysql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.dravevo.zms.db.core.Database;

/**
 * Empty MariaDB/MySQL databases for tests. The server and the account come from the system
 * properties zms.test.db.host, zms.test.db.username and zms.test.db.password; the defaults are
 * those of a local MariaDB: 127.0.0.1:3306, root, no password.
 */
public class TestDatabases {

    /**
     * These are read once, when the class loads.
     */
    public static final String HOST = System.getProperty("zms.test.db.host", "127.0.0.1:3306");
    public static final String USERNAME = System.getProperty("zms.test.db.username", "root");
    public static final String PASSWORD = System.getProperty("zms.test.db.password", "");

    /**
     * Drops and creates the named database, and returns a Database for it as the server makes
     * one, not yet connected.
     */
    public static Database createEmpty(String name) throws SQLException {
        // Connects without a database in the URL, since the named one may not exist yet.
        try (Connection conn = DriverManager.getConnection("jdbc:mysql://" + HOST + "/", USERNAME, PASSWORD);
             Statement statement = conn.createStatement()) {
            // Anything left in the database from an earlier run is lost.
            statement.executeUpdate("DROP DATABASE IF EXISTS " + name);
            statement.executeUpdate("CREATE DATABASE " + name);
        }
        return Database.newInstance("mysql", HOST, name, USERNAME, PASSWORD);
    }

    /**
     * An empty database with the schema installed to the required version.
     */
    public static Database createInstalled(String name) throws SQLException {
        Database db = createEmpty(name);
        // Versions are applied from 1 up, in order, stopping at the first failure; a required
        // version of 0 installs nothing.
        for (int version = 1; version <= db.getRequiredVersion(); version++) {
            if (!db.upgrade(version)) {
                throw new IllegalStateException("Failed to install v" + version + " into " + name);
            }
        }
        return db;
    }
}
