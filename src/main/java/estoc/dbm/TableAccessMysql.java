/*
 * MySQL dialect. Column names and index names are backtick-quoted in the DDL, but the table name
 * is not. create checks the columns, runs CREATE TABLE IF NOT EXISTS, and then creates one index
 * for each indexed column. drop uses DROP TABLE IF EXISTS. An auto-increment column must also be
 * the primary key.
 */
package estoc.dbm;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

class TableAccessMysql extends TableAccess {

    public TableAccessMysql(Connection con) {
        super(con);
    }

    @Override
    public void drop(Class<?> tableClass) throws SQLException {
        String tableName = getTableName(tableClass);
        StringBuilder sb = new StringBuilder();
        sb.append("DROP TABLE IF EXISTS ").append(tableName);
        executeDiretory(sb.toString());
    }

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
                if (!info.isPk()) {
                    throw new UnsupportedOperationException("@AutoInc must be defined as a PK");
                }
            }
        }
    }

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
            sb.append("`").append(info.getName()).append("` ");
            sb.append(getDbType(info.getType(), info.getTypeOpt1(), info.getTypeOpt2()));
            if (info.isNotNull() || info.isPk()) {
                sb.append(" NOT NULL ");
            }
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
            // Key names are backtick-quoted so they match the quoted column definitions above.
            sb.append(DbmUtil.toCommaString(pksList.toArray(), ",", "`"));
            sb.append(" )");
        }
        sb.append(" ) ");
        return sb.toString();
    }

    /**
     * The index name is idx_<column>, without the table name. MySQL scopes index names to their
     * table, so the same column name in two tables does not clash. Example: column "code" on table
     * item gives " CREATE INDEX `idx_code` ON item (`code`)".
     */
    private String createIndexSql(String tableName, ColumnInfo info) {
        StringBuilder sb = new StringBuilder();
        sb.append(" CREATE INDEX ");
        sb.append("`").append("idx_").append(info.getName()).append("`");
        sb.append(" ON ").append(tableName);
        sb.append(" (`").append(info.getName()).append("`)");
        return sb.toString();
    }

    @Override
    protected String getBinaryType(int param1) {
        // With a length, MySQL turns BLOB(n) into the smallest BLOB type that can hold n bytes.
        if (param1 == -1) {
            return "BLOB";
        } else {
            return "BLOB" + "(" + param1 + ")";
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
        // -1 means no length was given, which defaults to 125 characters.
        if (param1 == -1) {
            return "VARCHAR(125)";
        } else {
            return "VARCHAR(" + param1 + ")";
        }

    }

    @Override
    protected String getBooleanType(int param1) {
        // Boolean maps to TINYINT(1), which the drivers read back as Boolean.
        return "TINYINT(1)";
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
