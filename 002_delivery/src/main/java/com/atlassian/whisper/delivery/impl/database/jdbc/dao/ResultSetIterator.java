/*
 * Presents a JDBC ResultSet as an Iterator that returns the same ResultSet object, advanced by one
 * row per next call.
 */
package com.atlassian.whisper.delivery.impl.database.jdbc.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class ResultSetIterator implements Iterator<ResultSet> {
    private final ResultSet resultSet;
    /**
     * Null until the cursor is advanced, then holds the cached result of ResultSet.next(), so
     * repeated hasNext calls never skip a row.
     */
    private Boolean isNext;

    public ResultSetIterator(ResultSet resultSet) {
        this.resultSet = resultSet;
    }

    @Override
    public boolean hasNext() {
        return ensureNext();
    }

    @Override
    public ResultSet next() {
        if (!ensureNext()) {
            throw new NoSuchElementException("ResultSet.next() returned false");
        }
        // Clearing the cache makes the following call advance the cursor again.
        isNext = null;
        return resultSet;
    }

    private boolean ensureNext() {
        if (isNext == null) {
            try {
                isNext = resultSet.next();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
        return isNext;
    }
}
