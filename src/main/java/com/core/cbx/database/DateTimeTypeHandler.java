/*
 * Converts between the platform's DateTime and JDBC timestamps for MyBatis. A parameter is written
 * as a Timestamp of its instant in the JVM's default time zone, and every read takes the column as
 * a Timestamp and rebuilds a DateTime in that same zone. BaseTypeHandler deals with null
 * parameters before these methods run, and a null column reads as null.
 */
package com.core.cbx.database;

import com.core.cbx.common.type.DateTime;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.TimeZone;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * Binds DateTime values as timestamps, and reads DATE and TIMESTAMP columns as DateTime (a DATE
 * column without its time).
 */
public class DateTimeTypeHandler extends BaseTypeHandler<Object> {
    /**
     * When true, values read are cut to the start of their day; writing ignores it.
     */
    private final boolean dateOnly;

    public DateTimeTypeHandler(boolean dateOnly) {
        this.dateOnly = dateOnly;
    }

    @Override
    public void setNonNullParameter(PreparedStatement ps, int i, Object parameter, JdbcType jdbcType)
            throws SQLException {
        // The same default zone is used in toDateTime, so writing and reading agree on the zone.
        ps.setTimestamp(i, new Timestamp(((DateTime) parameter).getMilliseconds(TimeZone.getDefault())));
    }

    @Override
    public Object getNullableResult(ResultSet rs, String columnName) throws SQLException {
        return toDateTime(rs.getTimestamp(columnName));
    }

    @Override
    public Object getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        return toDateTime(rs.getTimestamp(columnIndex));
    }

    @Override
    public Object getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
        return toDateTime(cs.getTimestamp(columnIndex));
    }

    private DateTime toDateTime(Timestamp timestamp) {
        if (timestamp == null) {
            return null;
        }
        DateTime result = DateTime.forInstant(timestamp.getTime(), TimeZone.getDefault());
        return dateOnly ? result.truncate(DateTime.Unit.DAY) : result;
    }
}
