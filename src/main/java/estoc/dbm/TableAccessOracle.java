/*
 * Oracle dialect that handles auto-increment with a separate sequence named seq_<table>_<column>
 * rather than a column clause. create checks the columns, creates the table, and then, going
 * through the columns in field order, creates each index and each sequence. drop removes the table
 * first and then the sequence. Both steps return quietly when the database reports SQLState 42000.
 * Boolean columns are rejected.
 */
package estoc.dbm;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

class TableAccessOracle extends TableAccess {

    public TableAccessOracle(Connection con) {
        super(con);
    }

    /**
     * A 42000 from DROP TABLE returns before any sequence is touched, and a 42000 from a sequence
     * drop also ends the method. Any other SQLException is rethrown to the caller.
     */
    @Override
    public void drop(Class<?> tableClass) throws SQLException {
        String tableName = getTableName(tableClass);
        {
            StringBuilder sb = new StringBuilder();
            sb.append("DROP TABLE ").append(tableName);
            try {
                executeDiretory(sb.toString());
            } catch (SQLException se) {
                // Only this exact SQLState is ignored. Other failures propagate.
                if ("42000".equals(se.getSQLState())) {
                    return;
                } else {
                    throw se;
                }
            }
        }
        // Sequences are dropped only after the table drop has succeeded.
        List<ColumnInfo> colInfos = getColumnInfo(tableClass);
        for (ColumnInfo col : colInfos) {
            if (col.isAutoInc()) {
                StringBuilder sb = new StringBuilder();
                sb.append("DROP SEQUENCE ").append(getSequenceName(tableName, col.getName()));
                try {
                    executeDiretory(sb.toString());
                } catch (SQLException se) {
                    if ("42000".equals(se.getSQLState())) {
                        return;
                    } else {
                        throw se;
                    }
                }
            }
        }
    }

    /**
     * Validation runs before any statement. Because index and sequence statements follow field
     * order, a column that is both indexed and auto-increment gets its index first.
     */
    @Override
    public void create(Class<?> tableClass) throws SQLException {
        String tableName = getTableName(tableClass);
        List<ColumnInfo> colInfos = getColumnInfo(tableClass);
        validate(colInfos);

        executeDiretory(createTableSql(tableName, colInfos));
        for (ColumnInfo info : colInfos) {
            if (info.isIndex()) {
                executeDiretory(createIndexSql(tableName, info));
            }
            if (info.isAutoInc()) {
                executeDiretory(createSequenceSql(tableName, info));
            }
        }
    }

    private void validate(List<ColumnInfo> colInfos) {
        boolean aiDefined = false;
        for (ColumnInfo info : colInfos) {
            if (info.isPk() && info.isTimeStamp()) {
                throw new UnsupportedOperationException("@Pk and @TimeStam are can't define together");
            }
            if (info.isAutoInc()) {
                if (colInfos.size() == 1) {
                    throw new UnsupportedOperationException("@AutoInc must be another columns");
                }
                if (aiDefined) {
                    throw new UnsupportedOperationException("@AutoInc can't define multi columns");
                } else {
                    aiDefined = true;
                }
            }
            // The result is thrown away; the call is made only for its exception.
            getDbType(info.getType(), info.getTypeOpt1(), info.getTypeOpt2());
        }
    }

    private String createTableSql(String tableName, List<ColumnInfo> colInfos) {
        StringBuilder sb = new StringBuilder();
        sb.append(" CREATE TABLE ").append(tableName).append(" ( ");
        boolean hasPrevious = false;
        List<String> pksList = new ArrayList<>();
        for (ColumnInfo info : colInfos) {
            if (hasPrevious) {
                sb.append(",");
            } else {
                hasPrevious = true;
            }
            sb.append(info.getName()).append(" ");
            sb.append(getDbType(info.getType(), info.getTypeOpt1(), info.getTypeOpt2()));
            // An auto-increment column gets NOT NULL here, and no other auto-increment clause is
            // written into the column definition.
            if (info.isNotNull() || info.isPk() || info.isAutoInc()) {
                sb.append(" NOT NULL ");
            }
            if (info.isPk()) {
                pksList.add(info.getName());
            }
            if (info.isUnique()) {
                sb.append(" UNIQUE ");
            }
        }
        if (pksList.size() > 0) {
            sb.append(", PRIMARY KEY (");
            sb.append(DbmUtil.toCommaString(pksList.toArray(), ",", null));
            sb.append(" )");
        }
        sb.append(" ) ");
        return sb.toString();
    }

    private String createIndexSql(String tableName, ColumnInfo info) {
        StringBuilder sb = new StringBuilder();
        // The index name is idx_<table>_<column>, so it is unique across the schema.
        sb.append(" CREATE INDEX ").append("idx_").append(tableName).append("_").append(info.getName());
        sb.append(" ON ").append(tableName);
        sb.append(" (").append(info.getName()).append(")");
        return sb.toString();
    }

    // <シーケンス名> → seq_<table名>_<column名>
    private String createSequenceSql(String tableName, ColumnInfo info) {
        // The name comes from getSequenceName, the same helper drop uses, so the sequence that is
        // created and the one that is dropped always match. With no options given, Oracle's
        // defaults apply: start at 1 and step by 1.
        StringBuilder sb = new StringBuilder();
        sb.append(" CREATE SEQUENCE ").append(getSequenceName(tableName, info.getName()));
        return sb.toString();
    }

    /**
     * Example: table "item", column "id" give "seq_item_id".
     */
    private String getSequenceName(String tableName, String columnName) {
        StringBuilder sb = new StringBuilder();
        sb.append("seq_").append(tableName).append("_").append(columnName);
        return sb.toString();
    }

    /**
     * Binary columns are always BLOB, and any length option is ignored.
     */
    @Override
    protected String getBinaryType(int param1) {
        return "BLOB";
    }

    @Override
    protected String getDateType(int param1) {
        return "TIMESTAMP";
    }

    @Override
    protected String getIntType(int param1) {
        return "INTEGER";
    }

    @Override
    protected String getStringType(int param1) {
        // -1 means no length was given, which defaults to 125 characters.
        if (param1 == -1) {
            return "VARCHAR(125)";
        } else {
            return "VARCHAR(" + param1 + ")";
        }

    }

    /**
     * Throwing here is what lets validate reject Boolean columns before the table is created.
     */
    @Override
    protected String getBooleanType(int param1) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected String getDoubleType(int param1) {
        return "DOUBLE";
    }

    @Override
    protected String getDecimalType(int precision, int scale) {
        // Unset precision and scale default to 10 and 0, giving DECIMAL(10,0).
        if (precision == -1) {
            precision = 10;
        }
        if (scale == -1) {
            scale = 0;
        }
        return "DECIMAL(" + precision + "," + scale + ")";
    }
}
