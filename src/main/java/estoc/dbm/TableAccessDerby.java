/*
 * Apache Derby dialect. create checks the column definitions, runs CREATE TABLE, and then runs one
 * CREATE INDEX for each indexed column. drop runs a plain DROP TABLE with no existence check.
 * Auto-increment becomes an identity column, and Boolean columns are rejected.
 */
package estoc.dbm;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

class TableAccessDerby extends TableAccess {

    public TableAccessDerby(Connection con) {
        super(con);
    }

    @Override
    public void drop(Class<?> tableClass) throws SQLException {
        String tableName = getTableName(tableClass);
        StringBuilder sb = new StringBuilder();
        sb.append("DROP TABLE ").append(tableName);
        executeDiretory(sb.toString());
    }

    /**
     * Checks run before any statement, so a bad definition creates nothing. The table and its
     * indexes are separate statements, however, so a failing index leaves the table behind.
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
            // A primary-key column gets NOT NULL even when it has no not-null flag.
            if (info.isNotNull() || info.isPk()) {
                sb.append(" NOT NULL ");
            }
            if (info.isAutoInc()) {
                sb.append(" GENERATED ALWAYS AS IDENTITY ");
            }
            if (info.isPk()) {
                pksList.add(info.getName());
            }
            if (info.isUnique()) {
                sb.append(" UNIQUE ");
            }
        }
        // All @Pk columns, in field order, go into one table-level PRIMARY KEY clause, so several
        // keys form a composite key.
        if (pksList.size() > 0) {
            sb.append(", PRIMARY KEY (");
            sb.append(DbmUtil.toCommaString(pksList.toArray(), ",", null));
            sb.append(" )");
        }
        sb.append(" ) ");
        return sb.toString();
    }

    /**
     * The index name is idx_<table>_<column>, so it is unique across the schema.
     */
    private String createIndexSql(String tableName, ColumnInfo info) {
        // Example: table "item", column "code" give " CREATE INDEX idx_item_code ON item (code)".
        StringBuilder sb = new StringBuilder();
        sb.append(" CREATE INDEX ").append("idx_").append(tableName).append("_").append(info.getName());
        sb.append(" ON ").append(tableName);
        sb.append(" (").append(info.getName()).append(")");
        return sb.toString();
    }

    @Override
    protected String getBinaryType(int param1) {
        // -1 means no length was given, which defaults to 125 bytes.
        if (param1 == -1) {
            return "VARCHAR (125) FOR BIT DATA";
        } else {
            return new StringBuilder().append("VARCHAR (").append(param1).append(") ").append("FOR BIT DATA").toString();
        }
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
     * Throwing here is what makes validate reject Boolean columns before any DDL runs.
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
        // Unset precision and scale default to 10 and 0, so a plain BigDecimal becomes
        // DECIMAL(10,0).
        if (precision == -1) {
            precision = 10;
        }
        if (scale == -1) {
            scale = 0;
        }
        return "DECIMAL(" + precision + "," + scale + ")";
    }
}
