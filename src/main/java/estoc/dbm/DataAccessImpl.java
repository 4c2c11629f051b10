/*
 * Maps annotated entity classes to single-row SQL operations over one JDBC connection. Each public
 * operation looks up a cached PreparedStatement for the entity's class and builds it on first use
 * from the class's fields and the SqlCreator. It then binds values taken from the entity in field
 * order and runs the statement. Field metadata and statements are cached per class for the life of
 * this object. Insert and update stamp timestamp columns with one shared Date and, on success,
 * write it and any generated keys back into the entity.
 */
package estoc.dbm;

import estoc.dbm.annotate.Table;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

class DataAccessImpl implements DataAccess {
    private static final Logger LOG = Logger.getLogger("global");

    private final Connection connection;
    private final SqlCreator creator;
    /**
     * Per-class cache of field metadata, filled by getDeclaredFields. Insert, update and delete
     * iterate this same list both when building a statement and when binding it, which keeps
     * column order and parameter order aligned.
     */
    Map<Class<?>, List<ColumnInfo>> fieldMap = new HashMap<Class<?>, List<ColumnInfo>>();
    /**
     * One prepared statement per entity class and operation, kept open and reused across calls. An
     * entry is replaced when its statement reports a connection other than this one.
     */
    Map<Class<?>, PreparedStatement> selectStmts = new HashMap<Class<?>, PreparedStatement>();
    Map<Class<?>, PreparedStatement> insertStmts = new HashMap<Class<?>, PreparedStatement>();
    Map<Class<?>, PreparedStatement> updateStmts = new HashMap<Class<?>, PreparedStatement>();
    Map<Class<?>, PreparedStatement> deleteStmts = new HashMap<Class<?>, PreparedStatement>();

    public DataAccessImpl(Connection connection, SqlCreator creator) {
        this.connection = connection;
        this.creator = creator;
    }

    /**
     * Builds the list once per class, with a ColumnInfo for every declared field whether annotated
     * or not; the callers do the filtering by annotation.
     */
    private List<ColumnInfo> getDeclaredFields(Class<?> clazz) {
        List<ColumnInfo> result = fieldMap.get(clazz);
        if (result == null) {
            result = new ArrayList<>();
            Field[] fields = clazz.getDeclaredFields();
            for (Field field : fields) {
                result.add(new ColumnInfo(field));
            }

            fieldMap.put(clazz, result);
        }
        return result;
    }

    /**
     * Params are the key values, bound by position in the order the key fields appear in
     * clazz.getDeclaredFields(). Only the first row is mapped, and null is returned when no row
     * matches.
     */
    @Override
    public <T> T select(Class<T> clazz, Object... params) throws SQLException {
        PreparedStatement stmt = this.selectStmts.get(clazz);
        if (stmt == null || stmt.getConnection() != this.connection) {
            //连接发生了变化
            stmt = this.createSelectStmt(clazz);
        }
        this.setParams(stmt, params);
        try (ResultSet rs = stmt.executeQuery()) {
            // Try-with-resources closes the result set, including on the early return after the
            // row is mapped.
            if (rs != null && rs.next()) {
                return DbmUtil.fillData(clazz, rs);
            }
        }
        return null;
    }

    /**
     * Unlike the other builders, this one reads fields directly rather than through fieldMap. Only
     * fields marked Column are selected, and only those also marked Pk form the key.
     */
    private <T> PreparedStatement createSelectStmt(Class<T> clazz)
            throws SQLException {
        Set<String> columns = new LinkedHashSet<String>();
        Set<String> pkColumns = new LinkedHashSet<String>();
        for (Field field : clazz.getDeclaredFields()) {
            ColumnInfo column = new ColumnInfo(field);
            if (column.isColumn()) {
                columns.add(field.getName());
                if (column.isPk()) {
                    pkColumns.add(field.getName());
                }
            }
        }

        // A class with no key column cannot be selected by key, so this fails before any SQL is
        // prepared or cached.
        if (pkColumns.size() == 0) {
            throw new UnsupportedOperationException("When if you use SELECT, table have to be defined PK");
        }

        String tableName = getTableName(clazz);
        String sql = this.creator.getSelectSql(tableName, pkColumns, columns);
        PreparedStatement stmt = this.connection.prepareStatement(sql);
        this.selectStmts.put(clazz, stmt);
        return stmt;
    }

    /**
     * Deletes by key values read from the entity and returns true only when exactly one row was
     * removed; zero or several affected rows give false.
     */
    @Override
    public boolean delete(Object entity) throws SQLException {
        Class<?> clazz = entity.getClass();

        PreparedStatement stmt = this.deleteStmts.get(clazz);
        if (stmt == null || stmt.getConnection() != this.connection) {
            //连接发生了变化
            stmt = this.createDeleteStmt(clazz);
        }

        List<Object> values = new ArrayList<Object>();
        // Key values are gathered in the same cached field order that createDeleteStmt used, so
        // each value lands on its matching placeholder.
        for (ColumnInfo column : this.getDeclaredFields(clazz)) {
            if (column.isPk()) {
                values.add(DbmUtil.getVlaueFromField(entity, column));
            }
        }

        this.setParams(stmt, values.toArray());

        return stmt.executeUpdate() == 1;
    }

    private PreparedStatement createDeleteStmt(Class<?> clazz) throws SQLException {
        Set<String> columns = new LinkedHashSet<String>();

        // Here a Pk field counts as a key even when it has no Column annotation.
        for (ColumnInfo field : this.getDeclaredFields(clazz)) {
            if (field.isPk()) {
                columns.add(field.getName());
            }
        }

        if (columns.size() == 0) {
            throw new UnsupportedOperationException("When if you use DELETE, table have to be defined PK");
        }

        String tableName = getTableName(clazz);
        String sql = this.creator.getDeleteSql(tableName, columns);
        LOG.info("sql = " + sql);
        PreparedStatement stmt = this.connection.prepareStatement(sql);
        this.deleteStmts.put(clazz, stmt);
        return stmt;
    }

    /**
     * Inserts every Column field except AutoInc ones, and TimeStamp fields receive the current
     * time instead of the entity's value. Returns the same entity, updated in place, when one row
     * is inserted; otherwise returns null.
     */
    @Override
    public <T> T insert(T entity) throws SQLException {

        Class<?> clazz = entity.getClass();

        PreparedStatement stmt = this.insertStmts.get(clazz);
        if (stmt == null || stmt.getConnection() != this.connection) {
            //连接发生了变化
            stmt = this.createInsertStmt(clazz);
        }

        List<Object> values = new ArrayList<Object>();
        // One Date is shared by every timestamp column of this row, so they all get the same
        // value, and that value is later copied back into the entity.
        Date now = new Date();
        List<ColumnInfo> autoCols = new ArrayList<ColumnInfo>();
        List<ColumnInfo> timeCols = new ArrayList<ColumnInfo>();
        // The classification must match createInsertStmt, which leaves AutoInc columns out. For
        // example, with fields id (AutoInc), name and created (TimeStamp), the two placeholders
        // get name's value and then now.
        for (ColumnInfo column : this.getDeclaredFields(clazz)) {
            if (column.isColumn()) {
                if (column.isAutoInc()) {
                    autoCols.add(column);
                } else if (column.isTimeStamp()) {
                    timeCols.add(column);
                    values.add(now);
                } else {
                    values.add(DbmUtil.getVlaueFromField(entity, column));
                }
            }
        }

        this.setParams(stmt, values.toArray());

        if (stmt.executeUpdate() == 1) {
            // The entity is changed only after the row is in, so a zero-row insert returns null
            // and leaves its fields untouched.
            for (ColumnInfo column : timeCols) {
                DbmUtil.setVlaueToField(entity, column, now);
            }
            ResultSet rs = stmt.getGeneratedKeys();
            // Each AutoInc column consumes the next generated-key row and reads its first column;
            // if the rows run out, the remaining AutoInc fields keep their current values.
            for (ColumnInfo column : autoCols) {
                if (!rs.next()) {
                    break;
                }
                Object valObj = rs.getObject(1);
                // The driver's key type is converted to the field's declared wrapper type. Only
                // Integer and Long fields are accepted, and any other field type or key type
                // throws.
                if (valObj instanceof Integer) {
                    if (column.getType() == Integer.class) {
                        DbmUtil.setVlaueToField(entity, column, valObj);
                    } else if (column.getType() == Long.class) {
                        DbmUtil.setVlaueToField(entity, column, Long.valueOf((Integer) valObj));
                    } else {
                        throw new UnsupportedOperationException("Unsupport type:" + column.getType());
                    }
                } else if (valObj instanceof Long) {
                    if (column.getType() == Integer.class) {
                        // A Long key is narrowed with intValue for an Integer field, which keeps
                        // only its low 32 bits.
                        DbmUtil.setVlaueToField(entity, column, ((Long) valObj).intValue());
                    } else if (column.getType() == Long.class) {
                        DbmUtil.setVlaueToField(entity, column, valObj);
                    } else {
                        throw new UnsupportedOperationException("Unsupport type:" + column.getType());
                    }
                } else if (valObj instanceof BigDecimal) {
                    if (column.getType() == Integer.class) {
                        DbmUtil.setVlaueToField(entity, column, ((BigDecimal) valObj).intValue());
                    } else if (column.getType() == Long.class) {
                        DbmUtil.setVlaueToField(entity, column, ((BigDecimal) valObj).longValue());
                    } else {
                        throw new UnsupportedOperationException("Unsupport type:" + column.getType());
                    }
                } else {
                    throw new UnsupportedOperationException("Unsupport result type:" + valObj.getClass());
                }
            }
            return entity;
        }

        return null;
    }

    private PreparedStatement createInsertStmt(Class<?> clazz)
            throws SQLException {
        Set<String> columns = new LinkedHashSet<String>();
        for (ColumnInfo field : this.getDeclaredFields(clazz)) {
            // AutoInc columns are left out so the database generates them; TimeStamp columns stay
            // in and are filled by insert.
            if (field.isColumn() && !field.isAutoInc()) {
                columns.add(field.getName());
            }
        }

        String tableName = getTableName(clazz);
        String sql = this.creator.getInsertSql(tableName, columns);
        LOG.info("sql= " + sql);
        // RETURN_GENERATED_KEYS is requested so that insert can read back the AutoInc values after
        // executing.
        PreparedStatement stmt = this.connection.prepareStatement(sql,
                Statement.RETURN_GENERATED_KEYS);
        this.insertStmts.put(clazz, stmt);
        return stmt;
    }

    /**
     * Writes every non-key Column field, using the Pk fields as the key. Returns the entity when
     * exactly one row changed, otherwise null. TimeStamp fields get the current time, which is
     * written back to the entity only on success.
     */
    @Override
    public <T> T update(T entity) throws SQLException {
        Class<?> clazz = entity.getClass();

        PreparedStatement stmt = this.updateStmts.get(clazz);
        if (stmt == null || stmt.getConnection() != this.connection) {
            //连接发生了变化
            stmt = this.createUpdateStmt(clazz);
        }

        List<Object> values = new ArrayList<Object>();
        List<Object> pkValues = new ArrayList<Object>();
        List<ColumnInfo> timeCols = new ArrayList<ColumnInfo>();
        Date now = new Date();
        for (ColumnInfo column : this.getDeclaredFields(clazz)) {
            // Pk is checked first, so a key field is never also written as a regular value, even
            // when it also carries Column.
            if (column.isPk()) {
                pkValues.add(DbmUtil.getVlaueFromField(entity, column));
            } else if (column.isColumn()) {
                if (column.isTimeStamp()) {
                    timeCols.add(column);
                    values.add(now);
                } else {
                    values.add(DbmUtil.getVlaueFromField(entity, column));
                }
            }
        }

        // Parameters are bound with the non-key values first and the key values after them, each
        // group in field order; createUpdateStmt builds its two column sets for the creator in
        // that same order.
        List<Object> paramValues = new ArrayList<Object>();
        paramValues.addAll(values);
        paramValues.addAll(pkValues);
        this.setParams(stmt, paramValues.toArray());

        if (stmt.executeUpdate() == 1) {
            for (ColumnInfo column : timeCols) {
                DbmUtil.setVlaueToField(entity, column, now);
            }
            return entity;
        }

        return null;
    }

    /**
     * A Pk field goes only into the key set and never into the updated columns, and a class
     * without any key is rejected.
     */
    private PreparedStatement createUpdateStmt(Class<?> clazz)
            throws SQLException {
        Set<String> pkColumns = new LinkedHashSet<String>();
        Set<String> columns = new LinkedHashSet<String>();

        for (ColumnInfo column : this.getDeclaredFields(clazz)) {
            if (column.isPk()) {
                pkColumns.add(column.getName());
            } else if (column.isColumn()) {
                columns.add(column.getName());
            }
        }

        if (pkColumns.size() == 0) {
            throw new UnsupportedOperationException("When if you use UPDATE, table have to be defined PK");
        }

        String tableName = getTableName(clazz);
        String sql = this.creator.getUpdateSql(tableName, pkColumns, columns);
        LOG.info("sql= " + sql);
        PreparedStatement stmt = this.connection.prepareStatement(sql);
        this.updateStmts.put(clazz, stmt);
        return stmt;
    }

    /**
     * Assumes the class carries a Table annotation; without one this throws NullPointerException.
     */
    private String getTableName(Class<?> clazz) {

        Table table = clazz.getAnnotation(Table.class);
        return table.value();
    }

    /**
     * Maps a TypedNull's declared type to the JDBC type passed to setNull, and only the listed
     * classes are accepted.
     */
    private int getSqlType(Class<?> clazz) {
        if (clazz == String.class) {
            return Types.VARCHAR;
        } else if (clazz == Date.class) {
            return Types.DATE;
        } else if (clazz == Integer.class) {
            return Types.INTEGER;
        } else if (clazz == BigDecimal.class) {
            return Types.DECIMAL;
        } else if (clazz == Double.class) {
            return Types.DOUBLE;
        } else if (clazz == Boolean.class) {
            return Types.BOOLEAN;
        } else if (clazz == byte[].class) {
            return Types.VARBINARY;
        } else {
            throw new UnsupportedOperationException("Unsupport type " + clazz);
        }
    }

    /**
     * Binds params to placeholders 1 to n in array order, choosing the setter by each value's
     * exact runtime class.
     */
    private void setParams(PreparedStatement stmt, Object[] params) throws SQLException {
        int i = 1;
        for (Object param : params) {
            if (param instanceof TypedNull) {
                // TypedNull carries the Java type so that setNull can send an SQL type, since a
                // bare null has no class to inspect.
                stmt.setNull(i, this.getSqlType(((TypedNull) param).getType()));
            } else {
                // Matching is on the exact class, so subclasses such as java.sql.Timestamp are
                // rejected.
                Class<?> clazz = param.getClass();
                if (clazz == String.class) {
                    stmt.setString(i, (String) param);
                } else if (clazz == Date.class) {
                    Date d = (Date) param;
                    // java.util.Date values are sent as Timestamp, which keeps the time of day
                    // down to milliseconds rather than only the date.
                    stmt.setTimestamp(i, new Timestamp(d.getTime()));
                } else if (clazz == Integer.class) {
                    stmt.setInt(i, (Integer) param);
                } else if (clazz == Long.class) {
                    stmt.setLong(i, (Long) param);
                } else if (clazz == BigDecimal.class) {
                    stmt.setBigDecimal(i, (BigDecimal) param);
                } else if (clazz == Double.class) {
                    stmt.setDouble(i, (Double) param);
                } else if (clazz == Boolean.class) {
                    stmt.setBoolean(i, (Boolean) param);
                } else if (clazz == byte[].class) {
                    byte[] bytes = (byte[]) param;
                    InputStream is = new ByteArrayInputStream(bytes);
                    stmt.setBinaryStream(i, is);
                } else {
                    throw new UnsupportedOperationException("Unsupport type " + param);
                }
            }
            i++;
        }
    }
}
