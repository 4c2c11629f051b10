/*
 * Base class for schema DDL across SQL dialects. It reads an entity's @Table name and its @Column
 * fields, and turns each Java field type into a SQL type through the abstract per-dialect hooks.
 * It runs the resulting statements on the connection it was given at construction. Subclasses
 * build the DROP and CREATE statements and supply the type names.
 */
package estoc.dbm;

import estoc.dbm.annotate.Column;
import estoc.dbm.annotate.Table;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

public abstract class TableAccess {

    private static final Logger LOG = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);

    /**
     * The connection comes from the caller; nothing in this class closes it.
     */
    private final Connection con;

    /**
     * A null or already-closed connection is rejected with IllegalArgumentException. A
     * SQLException from isClosed is wrapped unchecked.
     */
    public TableAccess(Connection con) {
        try {
            if (con == null || con.isClosed()) {
                throw new IllegalArgumentException();
            }
            this.con = con;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    protected String getTableName(Class<?> tableClass) {
        Table annotation = tableClass.getAnnotation(Table.class);
        return annotation.value();
    }

    protected List<ColumnInfo> getColumnInfo(Class<?> tableClass) {
        List<ColumnInfo> columnInfo = new ArrayList<>();
        for (Field field : tableClass.getDeclaredFields()) {
            Column ann = field.getAnnotation(Column.class);
            if (ann != null) {
                columnInfo.add(new ColumnInfo(field));
            }
        }
        return columnInfo;
    }

    /**
     * Dispatch is on the exact class, so primitive int or any other type falls through to the
     * exception. param1 is the first type option and param2 is used only as the BigDecimal scale.
     */
    protected String getDbType(Class<?> colType, int param1, int param2) {
        // dbtypeに置き換える
        if (colType == String.class) {
            return getStringType(param1);

        } else if (colType == Date.class) {
            return getDateType(param1);

        } else if (colType == Integer.class) {
            return getIntType(param1);

        } else if (colType == byte[].class) {
            return getBinaryType(param1);

        } else if (colType == Boolean.class) {
            return getBooleanType(param1);
        } else if (colType == Double.class) {
            return getDoubleType(param1);

        } else if (colType == BigDecimal.class) {
            return getDecimalType(param1, param2);

        } else {
            throw new UnsupportedOperationException("Unsupported type" + colType);
        }
    }

    public abstract void drop(Class<?> tableClass) throws SQLException;

    public abstract void create(Class<?> tableClass) throws SQLException;

    protected abstract String getStringType(int length);

    protected abstract String getDateType(int param1);

    protected abstract String getIntType(int param1);

    protected abstract String getBinaryType(int param1);

    protected abstract String getBooleanType(int param1);

    protected abstract String getDoubleType(int param1);

    protected abstract String getDecimalType(int precision, int scale);

    /**
     * The Statement is closed by try-with-resources after the update runs. Each statement is
     * logged at INFO level.
     */
    protected void executeDiretory(String sql) throws SQLException {
        LOG.info("sql= " + sql);
        try (Statement stmt = con.createStatement()) {
            stmt.executeUpdate(sql);
        }
    }

    /**
     * The Statement is left open here, because closing it would also close the ResultSet being
     * returned.
     */
    protected ResultSet executeQuery(String sql) throws SQLException {
        LOG.info("sql= " + sql);
        return con.createStatement().executeQuery(sql);
    }

}
