package com.atlassian.whisper.delivery.impl.jdbc.dao;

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

/**
 * Allows using Stream Collectors on a ResultSet.
 * 
 * <p>Usage example:</p>
 * <pre>
  Set<String> instanceIds = jdbcTemplate.query(sql, params, CollectorResultSetExtractor.extract(
        (rs, rowNum) -> rs.getString(1),
        Collectors.toSet()));
 * </pre>
 *
 * @param <T> The type of row. Used only for collection
 * @param <R> The type of returned object
 */
public class CollectorResultSetExtractor<T, R> implements ResultSetExtractor<R> {

    private final RowMapper<T> rowMapper;
    private final Collector<? super T, ?, R> collector;

    private CollectorResultSetExtractor(RowMapper<T> rowMapper,
            Collector<? super T, ?, R> collector) {
        this.rowMapper = rowMapper;
        this.collector = collector;
    }

    @Override
    public R extractData(final ResultSet rs) throws SQLException, DataAccessException {
        ResultSetIterator it = new ResultSetIterator(rs);

        AtomicInteger idx = new AtomicInteger();

        // Rows are read lazily through ResultSetIterator in a sequential, ordered stream, so the
        // collector sees rows in result-set order and the row index matches it.
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(it, Spliterator.ORDERED), false)
                .map(nrs -> {
                    try {
                        // The row index starts at 0 and rises by one per row mapped, as RowMapper
                        // expects.
                        return rowMapper.mapRow(nrs, idx.getAndIncrement());
                    } catch (SQLException e) {
                        // RowMapper throws a checked SQLException that a stream lambda cannot
                        // throw, so it is wrapped unchecked and leaves the stream.
                        throw new RuntimeException(e);
                    }
                })
                .collect(collector);
    }

    /**
     * Factory for use as the extractor argument of a query; the collector decides the result type,
     * for example a Set that drops duplicate rows.
     */
    public static <T, R> ResultSetExtractor<R> extract(RowMapper<T> rowMapper,
            Collector<? super T, ?, R> collector) {
        return new CollectorResultSetExtractor<>(rowMapper, collector);
    }
}
