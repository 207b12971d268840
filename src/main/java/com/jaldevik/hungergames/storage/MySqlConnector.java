/*
 * Turns the storage settings into a MariaDB JDBC URL and opens authenticated connections with it.
 * url merges the admin's query properties with the SSL handling from sslProperties, then appends
 * any timeout defaults the admin left out. plainTextWarning reads the same merged properties to
 * decide whether traffic would be unencrypted. connect creates the driver once on first use and
 * passes user and password as Properties rather than in the URL.
 */
package com.jaldevik.hungergames.storage;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Properties;

/**
 * Builds MariaDB JDBC URLs and opens connections. The driver is loaded by name through the
 * plugin's class loader.
 */
public final class MySqlConnector {

    /**
     * Loaded by reflection in driver, so the class only has to be present at run time.
     */
    public static final String DRIVER = "org.mariadb.jdbc.Driver";

    /**
     * Each default is appended only when the admin's properties lack that key, compared without
     * regard to case.
     */
    private static final String[][] DEFAULTS = {
            {"connectTimeout", "5000"},
            {"socketTimeout", "15000"},
            {"tcpKeepAlive", "true"}
    };

    private final StorageSettings settings;
    /**
     * Created on the first connect and reused afterwards.
     */
    private Driver driver;

    public MySqlConnector(StorageSettings settings) {
        this.settings = settings;
    }

    /**
     * The JDBC URL: host (IPv6 literals in brackets), port and database, followed by the
     * configured properties plus any default the admin did not set.
     */
    public String url() {
        String host = settings.host();
        // A bare IPv6 literal is bracketed so its colons are not read as the port separator; for
        // example, ::1 becomes [::1].
        if (host.contains(":") && !host.startsWith("[")) {
            host = "[" + host + "]";
        }
        StringBuilder url = new StringBuilder("jdbc:mariadb://")
                .append(host).append(':').append(settings.port()).append('/')
                .append(settings.database());
        String props = sslProperties(settings.properties(), settings.ssl());
        // The leading & lets the first property match the same &key= pattern as the others.
        String joinedLower = "&" + props.toLowerCase(Locale.ROOT);
        StringBuilder joined = new StringBuilder(props);
        for (String[] pair : DEFAULTS) {
            if (!joinedLower.contains("&" + pair[0].toLowerCase(Locale.ROOT) + "=")) {
                if (joined.length() > 0) {
                    joined.append('&');
                }
                joined.append(pair[0]).append('=').append(pair[1]);
            }
        }
        // No question mark is added when the property string ends up empty.
        if (joined.length() > 0) {
            url.append('?').append(joined);
        }
        return url.toString();
    }

    /**
     * Applies the {@code storage.mysql.ssl} switch: when {@code ssl} is true any {@code useSSL}
     * property is dropped and, unless an {@code sslMode} is already set, {@code sslMode=verify-full}
     * is added - on-the-wire encryption with server certificate and host-name verification
     * against the JVM's default trust store. When {@code ssl} is
     * false the properties pass through untouched, and {@link #plainTextWarning} flags a
     * non-loopback host.
     */
    static String sslProperties(String properties, boolean ssl) {
        if (!ssl) {
            return properties;
        }
        StringBuilder kept = new StringBuilder();
        boolean hasSslMode = false;
        // An empty properties string splits into one empty piece, which is skipped, so the result
        // is just sslMode=verify-full.
        for (String pair : properties.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            // Keys are compared trimmed and in lower case, but each kept pair is copied unchanged.
            String key = pair.split("=", 2)[0].trim().toLowerCase(Locale.ROOT);
            if (key.equals("usessl")) {
                continue;
            }
            if (key.equals("sslmode")) {
                hasSslMode = true;
            }
            if (kept.length() > 0) {
                kept.append('&');
            }
            kept.append(pair);
        }
        // For example, useSSL=true&serverTimezone=UTC becomes
        // serverTimezone=UTC&sslMode=verify-full.
        if (!hasSslMode) {
            // Encrypt and verify the server certificate and host name.
            if (kept.length() > 0) {
                kept.append('&');
            }
            kept.append("sslMode=verify-full");
        }
        return kept.toString();
    }

    /**
     * Returns a warning when the host is not loopback and the effective properties enable
     * neither {@code useSSL=true} nor an {@code sslMode} other than {@code disable}: MariaDB
     * would then carry the password and the data in plain text. {@code null} otherwise.
     */
    public String plainTextWarning() {
        String host = settings.host().toLowerCase(Locale.ROOT);
        // Brackets are removed so a bracketed IPv6 loopback also matches ::1. localhost and any
        // 127. address count as loopback and never warn.
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        if (host.equals("localhost") || host.startsWith("127.") || host.equals("::1")) {
            return null;
        }
        // Spaces are stripped, so a property written as sslMode = disable is judged like
        // sslMode=disable.
        String lower = "&" + sslProperties(settings.properties(), settings.ssl())
                .toLowerCase(Locale.ROOT).replace(" ", "");
        // Either useSSL=true, or any sslMode other than disable, counts as encrypted.
        boolean tls = lower.contains("&usessl=true") || lower.contains("&sslmode=")
                && !lower.contains("&sslmode=disable");
        if (tls) {
            return null;
        }
        return "the connection to the database at " + settings.describe() + " is NOT encrypted: "
                + "the database password and the data travel as plain text. If that server supports "
                + "TLS, set storage.mysql.ssl: true (and restart); otherwise keep the database on a "
                + "private network.";
    }

    /** Opens a fresh auto-commit connection. Callers own its lifetime and must close it. */
    public Connection connect() throws SQLException {
        Properties properties = new Properties();
        // Credentials travel in Properties, which keeps them out of the URL string.
        properties.setProperty("user", settings.user());
        properties.setProperty("password", settings.password());
        Connection connection = driver().connect(url(), properties);
        // A JDBC Driver returns null for a URL it does not handle; that null is turned into an
        // exception here.
        if (connection == null) {
            throw new SQLException("The MariaDB driver did not accept the URL for " + settings.describe());
        }
        // Forced on so each statement commits by itself unless a caller changes it.
        connection.setAutoCommit(true);
        return connection;
    }

    private Driver driver() throws SQLException {
        if (driver != null) {
            return driver;
        }
        try {
            // Instantiated directly from the plugin's class loader instead of through
            // DriverManager. The class is initialized when it loads.
            driver = (Driver) Class.forName(DRIVER, true, MySqlConnector.class.getClassLoader())
                    .getDeclaredConstructor().newInstance();
            return driver;
        } catch (ClassNotFoundException exception) {
            // A missing class gets its own message naming the library declaration; other
            // reflection failures are wrapped with their cause.
            throw new SQLException("The MariaDB JDBC driver (" + DRIVER + ") is not available: "
                    + "plugin.yml must list org.mariadb.jdbc:mariadb-java-client under libraries", exception);
        } catch (ReflectiveOperationException | ClassCastException exception) {
            throw new SQLException("Could not load the MariaDB JDBC driver (" + DRIVER + ")", exception);
        }
    }
}
