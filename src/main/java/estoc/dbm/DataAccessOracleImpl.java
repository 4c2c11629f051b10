/*
 * Maps annotated entity classes to single-row SELECT, INSERT, UPDATE and DELETE statements on one
 * JDBC connection, using Oracle sequences for auto-increment keys. Each operation reads the
 * class's fields as ColumnInfo, gets SQL text from the SqlCreator, prepares it once per class and
 * keeps it in a per-operation map. It then binds values with setParams in field declaration order,
 * so that order must match the placeholder order of the creator's SQL. insert and update copy
 * generated timestamps, and insert also copies the sequence value, back into the passed object
 * only after exactly one row changes.
 */
package estoc.dbm;

import estoc.dbm.annotate.Table;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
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

class DataAccessOracleImpl implements DataAccess {

	private static final Logger LOG = Logger.getLogger("global");

	private final Connection connection;

	/**
	 * Supplies the SQL text; this class only prepares, caches and binds it.
	 */
	private final SqlCreator creator;

	public DataAccessOracleImpl(Connection conn, SqlCreator creator) {
		this.connection = conn;
		this.creator = creator;
	}

	/**
	 * Per-class ColumnInfo list for every declared field, in reflection order, filled lazily; all
	 * operations read it except createSelectStmt, which reads the fields itself.
	 */
	Map<Class<?>, List<ColumnInfo>> fieldMap = new HashMap<Class<?>, List<ColumnInfo>>();

	private List<ColumnInfo> getDeclaredFields(Class<?> clazz) {
		List<ColumnInfo> cols = fieldMap.get(clazz);
		if (cols == null) {
			cols = new ArrayList<ColumnInfo>();
			Field[] fields = clazz.getDeclaredFields();
			for (Field f : fields) {
				cols.add(new ColumnInfo(f));
			}
			fieldMap.put(clazz, cols);
		}
		return cols;
	}

	/**
	 * One prepared SELECT per entity class; an entry is reused only while its connection is this
	 * instance's connection, otherwise a new one is prepared and replaces it.
	 */
	Map<Class<?>, PreparedStatement> selectStmts = new HashMap<Class<?>, PreparedStatement>();

	/**
	 * Loads one row by primary key. params are the key values in key-field declaration order, e.g.
	 * select(Emp.class, 10, 7) for keys (dept, no). The first result row is filled into a new
	 * instance by DbmUtil.fillData, and null is returned when no row matches.
	 */
	public <T> T select(Class<T> c, Object... params) throws SQLException {
		PreparedStatement stmt = selectStmts.get(c);
		if (stmt == null || stmt.getConnection() != connection) {
			stmt = createSelectStmt(c);
		}
		setParams(stmt, params);
		// Closing the result set on every call lets the cached statement be executed again next
		// time.
		try (ResultSet rs = stmt.executeQuery()) {
			if (rs != null && rs.next()) {
				return DbmUtil.fillData(c, rs);
			}
		}
		return null;
	}

	/**
	 * Key fields count here only if they are also columns. A class without any key throws, since
	 * select binds key values as its only parameters.
	 */
	private <T> PreparedStatement createSelectStmt(Class<T> c) throws SQLException {

		Set<String> colNames = new LinkedHashSet<String>();
		Set<String> pkNames = new LinkedHashSet<String>();

		Field[] fields = c.getDeclaredFields();
		for (Field f : fields) {
			ColumnInfo col = new ColumnInfo(f);
			if (col.isColumn()) {
				colNames.add(f.getName());
				if (col.isPk()) {
					pkNames.add(f.getName());
				}
			}
		}

		if (pkNames.size() == 0) {
			throw new UnsupportedOperationException("When if you use SELECT, table have to be defined PK");
		}

		String tabeName = getTableName(c);

		String sql = creator.getSelectSql(tabeName, pkNames, colNames);

		PreparedStatement stmt = connection.prepareStatement(sql);
		selectStmts.put(c, stmt);

		return stmt;
	}

	Map<Class<?>, PreparedStatement> deleteStmts = new HashMap<Class<?>, PreparedStatement>();

	/**
	 * Binds the object's key values in declaration order and returns true only for exactly one
	 * deleted row, so both zero rows and several rows give false.
	 */
	public boolean delete(Object obj) throws SQLException {
		Class<?> clazz = obj.getClass();
		PreparedStatement stmt = deleteStmts.get(clazz);
		if (stmt == null || stmt.getConnection() != connection) {
			stmt = createDeleteStmt(clazz);
		}

		List<ColumnInfo> columns = getDeclaredFields(clazz);
		List<Object> values = new ArrayList<Object>();
		for (ColumnInfo col : columns) {
			if (col.isPk()) {
				values.add(DbmUtil.getVlaueFromField(obj, col));
			}
		}
		setParams(stmt, values.toArray());

		int rowCount = stmt.executeUpdate();

		return rowCount == 1;
	}

	/**
	 * Key names come from every ColumnInfo with isPk and no isColumn test, the same set delete
	 * collects values for.
	 */
	private PreparedStatement createDeleteStmt(Class<?> c) throws SQLException {
		Set<String> pkNames = new LinkedHashSet<String>();
		for (ColumnInfo col : getDeclaredFields(c)) {
			if (col.isPk()) {
				pkNames.add(col.getName());
			}
		}

		if (pkNames.size() == 0) {
			throw new UnsupportedOperationException("When if you use DELETE, table have to be defined PK");
		}

		String tabeName = getTableName(c);

		String sql = creator.getDeleteSql(tabeName, pkNames);

		LOG.info("sql = " + sql);
		PreparedStatement stmt = connection.prepareStatement(sql);

		deleteStmts.put(c, stmt);

		return stmt;
	}

	Map<Class<?>, PreparedStatement> insertStmts = new HashMap<Class<?>, PreparedStatement>();

	/**
	 * Sequence query per class; a null value records that the class has no auto-increment column,
	 * which is why insert tests containsKey rather than null.
	 */
	Map<Class<?>, PreparedStatement> autoKeyStmts = new HashMap<Class<?>, PreparedStatement>();

	@SuppressWarnings("unchecked")
	public <T> T insert(T obj) throws SQLException {
		Class<?> clazz = obj.getClass();

		PreparedStatement keyStmt = null;
		if (autoKeyStmts.containsKey(clazz)) {
			keyStmt = autoKeyStmts.get(clazz);
		} else {
			keyStmt = this.createGetKeyStmt(clazz);
		}

		// -1 is never bound: keyStmt is null only when no field is an auto-increment column, so
		// the loop below never adds autoInc.
		long autoInc = -1;

		if (keyStmt != null) {
			ResultSet rs = keyStmt.executeQuery();
			if (rs.next()) {
				// Read as long. For example, nextval 42 is later set as Integer 42 or Long 42L.
				autoInc = rs.getLong(1);
			} else {
				throw new RuntimeException("Faild to get nextval for auto inc.");
			}
		}

		PreparedStatement stmt = insertStmts.get(clazz);
		if (stmt == null || stmt.getConnection() != connection) {
			stmt = createInsertStmt(clazz);
		}

		List<ColumnInfo> columns = getDeclaredFields(clazz);
		List<Object> values = new ArrayList<Object>();

		// One Date for all timestamp columns, so the row and the object get the same instant.
		Date now = new Date();
		ColumnInfo autoIncCol = null;
		List<ColumnInfo> tsCols = new ArrayList<ColumnInfo>();
		for (ColumnInfo col : columns) {
			if (col.isColumn()) {
				if (col.isAutoInc()) {
					autoIncCol = col;
					// autoInc is boxed as Long, which setParams binds with setLong.
					values.add(autoInc);
				} else if (col.isTimeStamp()) {
					tsCols.add(col);
					values.add(now);
				} else {
					values.add(DbmUtil.getVlaueFromField(obj, col));
				}
			}
		}
		setParams(stmt, values.toArray());

		int rowCount = stmt.executeUpdate();
		if (rowCount == 1) {
			for (ColumnInfo col : tsCols) {
				DbmUtil.setVlaueToField(obj, col, now);
			}
			if (autoIncCol != null) {
				// Converts to the field's type: 42L becomes Integer 42 for an Integer field and
				// stays 42L for a Long field. Any other type throws after the row is already
				// inserted.
				if (autoIncCol.getType() == Integer.class) {
					DbmUtil.setVlaueToField(obj, autoIncCol, (int) autoInc);
				} else if (autoIncCol.getType() == Long.class) {
					DbmUtil.setVlaueToField(obj, autoIncCol, autoInc);
				} else {
					throw new UnsupportedOperationException("Unsupport type:" + autoIncCol.getType());
				}
			}
			return obj;
		}

		return null;
	}

	/**
	 * Uses the first field that is both a column and auto-increment. With none, null is cached so
	 * the search runs once per class.
	 */
	private PreparedStatement createGetKeyStmt(Class<?> clazz) throws SQLException {

		String keyName = null;
		for (ColumnInfo col : getDeclaredFields(clazz)) {
			if (col.isColumn() && col.isAutoInc()) {
				keyName = col.getName();
				break;
			}
		}

		if (keyName == null) {
			autoKeyStmts.put(clazz, null);
			return null;
		}

		StringBuilder b = new StringBuilder();
		// For table emp and key id this gives SELECT seq_emp_id.nextval FROM dual, so the sequence
		// must carry that name.
		b.append("SELECT ").append("seq_").append(getTableName(clazz)).append("_").append(keyName).append(".nextval")
				.append(" FROM dual");

		PreparedStatement stmt = connection.prepareStatement(b.toString());

		autoKeyStmts.put(clazz, stmt);

		return stmt;

	}

	/**
	 * Includes the auto-increment and timestamp columns, in the same order insert collects their
	 * values.
	 */
	private PreparedStatement createInsertStmt(Class<?> clazz) throws SQLException {

		Set<String> colNames = new LinkedHashSet<String>();

		for (ColumnInfo col : getDeclaredFields(clazz)) {
			if (col.isColumn()) {
				colNames.add(col.getName());
			}
		}

		String tabeName = getTableName(clazz);

		String sql = creator.getInsertSql(tabeName, colNames);

		LOG.info("sql= " + sql);

		PreparedStatement stmt = connection.prepareStatement(sql);

		insertStmts.put(clazz, stmt);

		return stmt;

	}

	Map<Class<?>, PreparedStatement> updateStmts = new HashMap<Class<?>, PreparedStatement>();

	@SuppressWarnings("unchecked")
	public <T> T update(T obj) throws SQLException {
		Class<?> clazz = obj.getClass();
		PreparedStatement stmt = updateStmts.get(clazz);
		if (stmt == null || stmt.getConnection() != connection) {
			stmt = createUpdateStmt(clazz);
		}

		List<Object> values = new ArrayList<Object>();
		List<Object> pkValues = new ArrayList<Object>();

		List<ColumnInfo> tsCols = new ArrayList<ColumnInfo>();
		Date now = new Date();

		List<ColumnInfo> columns = getDeclaredFields(clazz);
		for (ColumnInfo col : columns) {
			// Testing the key first keeps key fields out of the SET values, matching how
			// createUpdateStmt splits the names.
			if (col.isPk()) {
				pkValues.add(DbmUtil.getVlaueFromField(obj, col));
				continue;
			}

			if (col.isColumn()) {
				if (col.isTimeStamp()) {
					tsCols.add(col);
					values.add(now);
				} else {
					values.add(DbmUtil.getVlaueFromField(obj, col));
				}
			}
		}

		List<Object> allParams = new ArrayList<Object>();
		allParams.addAll(values);
		allParams.addAll(pkValues);

		setParams(stmt, allParams.toArray());

		int rowCount = stmt.executeUpdate();
		if (rowCount == 1) {
			for (ColumnInfo col : tsCols) {
				DbmUtil.setVlaueToField(obj, col, now);
			}
			return obj;
		}

		return null;
	}

	private PreparedStatement createUpdateStmt(Class<?> c) throws SQLException {
		Set<String> pkNames = new LinkedHashSet<String>();
		Set<String> commNames = new LinkedHashSet<String>();

		for (ColumnInfo col : getDeclaredFields(c)) {
			if (col.isPk()) {
				pkNames.add(col.getName());
			} else if (col.isColumn()) {
				commNames.add(col.getName());
			}
		}

		if (pkNames.size() == 0) {
			throw new UnsupportedOperationException("When if you use UPDATE, table have to be defined PK");
		}

		String tabeName = getTableName(c);

		String sql = creator.getUpdateSql(tabeName, pkNames, commNames);
		LOG.info("sql= " + sql);

		PreparedStatement stmt = connection.prepareStatement(sql);
		updateStmts.put(c, stmt);
		return stmt;
	}

	private String getTableName(Class<?> clazz) {
		Table table = clazz.getAnnotation(Table.class);
		return table.value();
	}

	/**
	 * SQL type passed to setNull for a TypedNull's declared type; types outside this list throw.
	 */
	private int getSqlType(Class<?> type) {
		if (type == String.class) {
			return Types.VARCHAR;
		} else if (type == Date.class) {
			return Types.DATE;
		} else if (type == Integer.class) {
			return Types.INTEGER;
		} else if (type == BigDecimal.class) {
			return Types.DECIMAL;
		} else if (type == Double.class) {
			return Types.DOUBLE;
		} else if (type == Boolean.class) {
			return Types.BOOLEAN;
		} else if (type == byte[].class) {
			return Types.VARBINARY;
		} else {
			throw new UnsupportedOperationException("Unsupport type " + type);
		}
	}

	/**
	 * Binds params to 1-based JDBC indexes in array order. Classes are matched exactly, so
	 * subclasses such as java.sql.Timestamp are rejected. A plain null throws
	 * NullPointerException at getClass, so nulls must come as TypedNull.
	 */
	private void setParams(PreparedStatement stmt, Object[] params) throws SQLException {
		int index = 1;
		for (Object param : params) {
			if (param instanceof TypedNull) {
				stmt.setNull(index, getSqlType(((TypedNull) param).getType()));
			} else {
				Class<?> type = param.getClass();
				if (type == String.class) {
					stmt.setString(index, (String) param);
				} else if (type == Date.class) {
					Date date = (Date) param;
					// Binding as Timestamp keeps the time of day and milliseconds, not just the
					// date.
					Timestamp ts = new Timestamp(date.getTime());
					stmt.setTimestamp(index, ts);
				} else if (type == Integer.class) {
					stmt.setInt(index, (Integer) param);
				} else if (type == Long.class) {
					stmt.setLong(index, (Long) param);
				} else if (type == BigDecimal.class) {
					stmt.setBigDecimal(index, (BigDecimal) param);
				} else if (type == Double.class) {
					stmt.setDouble(index, (Double) param);
				} else if (type == Boolean.class) {
					stmt.setBoolean(index, (Boolean) param);
				} else if (type == byte[].class) {
					byte[] vals = (byte[]) param;
					// The byte array is streamed with its exact length.
					stmt.setBinaryStream(index, new ByteArrayInputStream(vals), vals.length);
				} else {
					throw new UnsupportedOperationException("Unsupport type " + param);
				}

			}
			index++;
		}
	}

}
