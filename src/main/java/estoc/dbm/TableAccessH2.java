/*
 * H2 dialect with DDL that can be repeated. CREATE TABLE and CREATE INDEX use IF NOT EXISTS and
 * drop uses DROP TABLE IF EXISTS, so calling create or drop again does not fail on existing or
 * missing objects. create checks the columns, builds the table, and then adds one index for each
 * indexed column. String and binary columns without a length get no size.
 */
package estoc.dbm;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

class TableAccessH2 extends TableAccess {

    public TableAccessH2(Connection con) {
        super(con);
    }

    @Override
    public void drop(Class<?> tableClass) throws SQLException {
        String tableName = getTableName(tableClass);
        StringBuilder sb = new StringBuilder();
        sb.append("DROP TABLE IF EXISTS ").append(tableName);
        executeDiretory(sb.toString());
    }

    /**
     * Unsupported types are not checked in validate here. They throw while createTableSql builds
     * the text, which is still before any statement runs.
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
                if (aiDefined) {
                    throw new UnsupportedOperationException("@AutoInc can't define multi columns");
                } else {
                    aiDefined = true;
                }
            }
        }
    }

    /**
     * Because of IF NOT EXISTS, an existing table with the same name is kept as it is, even if its
     * columns differ.
     */
    private String createTableSql(String tableName, List<ColumnInfo> colInfos) {
        StringBuilder sb = new StringBuilder();
        sb.append(" CREATE TABLE IF NOT EXISTS ").append(tableName).append(" ( ");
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
            if (info.isNotNull() || info.isPk()) {
                sb.append(" NOT NULL ");
            }
            // H2 uses a column-level AUTO_INCREMENT clause here, not an identity clause or a
            // sequence.
            if (info.isAutoInc()) {
                sb.append(" AUTO_INCREMENT ");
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
        // Example: table "item", column "code" give " CREATE INDEX IF NOT EXISTS idx_item_code ON
        // item (code)".
        sb.append(" CREATE INDEX IF NOT EXISTS ").append("idx_").append(tableName).append("_").append(info.getName());
        sb.append(" ON ").append(tableName);
        sb.append(" (").append(info.getName()).append(")");
        return sb.toString();
    }

    @Override
    protected String getBinaryType(int param1) {
        // Without a length, VARBINARY is left unsized. With a length, it becomes VARBINARY(n).
        if (param1 == -1) {
            return "VARBINARY";
        } else {
            return "VARBINARY(" + param1 + ")";
        }
    }

    @Override
    protected String getDateType(int param1) {
        return "TIMESTAMP";
    }

    @Override
    protected String getIntType(int param1) {
        return "INT";
    }

    @Override
    protected String getStringType(int param1) {
        if (param1 == -1) {
            return "VARCHAR";
        } else {
            return "VARCHAR(" + param1 + ")";
        }

    }

    /**
     * H2 has a native BOOLEAN, so Boolean fields work here but are rejected by the Derby and
     * Oracle dialects.
     */
    @Override
    protected String getBooleanType(int param1) {
        return "BOOLEAN";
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
