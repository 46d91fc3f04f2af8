/*
 * Adapts a JDBC ResultSet to an Iterator by caching the result of resultSet.next() in a Boolean
 * whose null means not yet advanced. hasNext advances at most once until next clears the cache, so
 * repeated hasNext calls never skip rows.
 */
package com.atlassian.whisper.delivery.impl.jdbc.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class ResultSetIterator implements Iterator<ResultSet> {

    private final ResultSet resultSet;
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

        // We consumed next
        isNext = null;
        // The same ResultSet object is returned every time, positioned on the current row, so read
        // it before calling hasNext again.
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
