/*
 * Lazily created singleton that reads db.url, db.user and db.password once from a classpath
 * properties file and opens JDBC connections with DriverManager. Connections that callers free go
 * into a lock-free idle queue capped at MAX_IDLE_CONNECTIONS, and each one is checked again before
 * it is handed out. Callers are expected to pair every getConnection with a freeConnection, as
 * Servers.sql does.
 */
package databasemanager;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A small pool of JDBC connections to the database named in database.properties on the classpath.
 */
public class DatabaseManager {
    public static final String SETTINGS_FILE = "database.properties";
    public static final int MAX_IDLE_CONNECTIONS = 4;

    /**
     * Stays null when the constructor throws, so the next getInstance tries to read the file
     * again.
     */
    private static DatabaseManager instance;

    private final Logger logger = LoggerFactory.getLogger(DatabaseManager.class);
    private final String url;
    private final String user;
    private final String password;
    private final ConcurrentLinkedQueue<Connection> idleConnections = new ConcurrentLinkedQueue<>();

    private DatabaseManager() {
        Properties settings = new Properties();
        try (InputStream in = DatabaseManager.class.getClassLoader().getResourceAsStream(SETTINGS_FILE)) {
            // getResourceAsStream gives null for a missing resource; try-with-resources accepts a
            // null resource and skips closing it.
            if (in == null) {
                throw new IllegalStateException(SETTINGS_FILE + " is not on the classpath");
            }
            settings.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + SETTINGS_FILE, e);
        }
        // A key absent from the file yields null, and that null is passed to DriverManager as it
        // is.
        this.url = settings.getProperty("db.url");
        this.user = settings.getProperty("db.user");
        this.password = settings.getProperty("db.password");
    }

    /**
     * synchronized makes concurrent first calls create one instance and read the file once.
     */
    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            instance = new DatabaseManager();
        }
        return instance;
    }

    /**
     * Hands out an idle connection that is still valid, or opens a new one.
     */
    public Connection getConnection() throws SQLException {
        this.logger.debug("Inside getConnection");
        Connection connection;
        // Stale connections are closed and the next one is tried, so a queue of dead connections
        // is emptied within one call before a new one is opened.
        while ((connection = this.idleConnections.poll()) != null) {
            // Waits at most one second for the validity check.
            if (connection.isValid(1)) {
                return connection;
            }
            // If close throws, the SQLException reaches the caller and any connections still in
            // the queue stay there.
            connection.close();
        }
        return DriverManager.getConnection(this.url, this.user, this.password);
    }

    /**
     * Keeps the connection for the next caller, or closes it when MAX_IDLE_CONNECTIONS are idle.
     */
    public void freeConnection(Connection connection) {
        this.logger.debug("Inside freeConnection");
        if (connection == null) {
            return;
        }
        // For example, with 4 connections already idle the fifth one freed is closed instead of
        // kept.
        if (this.idleConnections.size() < MAX_IDLE_CONNECTIONS) {
            this.idleConnections.offer(connection);
            return;
        }
        try {
            connection.close();
        } catch (SQLException e) {
            // A failed close is only logged, and the connection is dropped either way.
            this.logger.debug("Exception while closing connection", e);
        }
    }
}
