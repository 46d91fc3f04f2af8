/*
 * Adapts a row mapper and a stream Collector into a Spring ResultSetExtractor, so a query can
 * gather rows straight into a set or other container. JdbcUserMessageDao uses it to build Sets.
 */
package com.atlassian.whisper.delivery.impl.database.jdbc.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collector;
import java.util.stream.StreamSupport;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;

public class CollectorResultSetExtractor<T, R> implements ResultSetExtractor<R> {

    private final RowMapper<T> rowMapper;
    private final Collector<? super T, ?, R> collector;

    /**
     * Private; instances are created through extract.
     */
    private CollectorResultSetExtractor(RowMapper<T> rowMapper, Collector<? super T, ?, R> collector) {
        this.rowMapper = rowMapper;
        this.collector = collector;
    }

    @Override
    public R extractData(ResultSet rs) throws SQLException, DataAccessException {
        ResultSetIterator it = new ResultSetIterator(rs);
        AtomicInteger idx = new AtomicInteger();
        // Builds a sequential, ordered stream over ResultSetIterator in which every element is the
        // same ResultSet at its current row. The mapper must read each row before the cursor
        // advances, and it does, because map finishes each element before the next hasNext call.
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(it, Spliterator.ORDERED), false)
                .map(nrs ->
                {
                    try {
                        // idx supplies 0-based row numbers, for example 0, 1, 2 for three rows.
                        // Checked SQLExceptions are wrapped because the lambda cannot throw them.
                        return rowMapper.mapRow(nrs, idx.getAndIncrement());
                    } catch (SQLException e) {
                        throw new RuntimeException(e);
                    }
                })
                .collect(collector);
    }

    public static <T, R> ResultSetExtractor<R> extract(RowMapper<T> rowMapper, Collector<? super T, ?, R> collector) {
        return new CollectorResultSetExtractor<>(rowMapper, collector);
    }
}
