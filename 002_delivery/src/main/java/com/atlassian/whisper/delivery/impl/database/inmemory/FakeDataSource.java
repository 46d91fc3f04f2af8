package com.atlassian.whisper.delivery.impl.database.inmemory;

import java.sql.Connection;
import java.sql.SQLException;

import org.springframework.jdbc.datasource.AbstractDataSource;

/**
 * A DataSource with no database behind it: it exists only so that Spring Boot configures none
 * under the in-memory profile, and every connection request fails.
 */
public class FakeDataSource extends AbstractDataSource {

    /**
     * Fails on every call, so any code that reaches for a database under this profile stops at
     * once.
     */
    @Override
    public Connection getConnection() throws SQLException {
        throw new SQLException("the in-memory profile has no database");
    }

    /**
     * The credentials are ignored, and the call fails the same way.
     */
    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        return getConnection();
    }
}
