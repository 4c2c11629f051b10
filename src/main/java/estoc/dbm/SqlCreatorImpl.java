/*
 * Builds parameterised SQL for one table, with one "?" for each column or key. The placeholders
 * follow the iteration order of the sets passed in, so the caller must bind values in that same
 * order. columnQuoter, when set, wraps column names only in the INSERT and SELECT column lists.
 * SET and WHERE clauses always use the bare names.
 */
package estoc.dbm;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

class SqlCreatorImpl implements SqlCreator {

    /**
     * Null means no quoting, because toCommaString treats a null quoter as an empty string.
     */
    private String columnQuoter;

    public void setColumnQuoter(String columnQuoter) {
        this.columnQuoter = columnQuoter;
    }

    /**
     * Key conditions are joined with AND. Example: keys {"id","ver"} on table t give "DELETE FROM
     * t WHERE id=? AND ver=?".
     */
    @Override
    public String getDeleteSql(String tableName, Set<String> keys) {
        StringBuilder sb = new StringBuilder();
        sb.append("DELETE FROM ").append(tableName);
        sb.append(" WHERE ");
        {
            List<String> andKeyList = new ArrayList<>();
            for (String key : keys) {
                andKeyList.add(key + "=?");
            }
            sb.append(DbmUtil.toCommaString(andKeyList.toArray(), " AND ", null));
        }
        return sb.toString();
    }

    /**
     * Example: columns {"a","b"} with quoter "`" give " INSERT INTO t (`a`,`b` ) VALUES (?, ? ) ".
     */
    @Override
    public String getInsertSql(String tableName, Set<String> columnsNames) {
        StringBuilder sb = new StringBuilder();
        sb.append(" INSERT INTO ").append(tableName);
        sb.append(" (");
        sb.append(DbmUtil.toCommaString(columnsNames.toArray(), ",", columnQuoter));
        sb.append(" ) VALUES (");

        for (int i = 0; i < columnsNames.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append("?");
        }
        sb.append(" ) ");
        return sb.toString();
    }

    /**
     * The selected columns are quoted, but the WHERE keys are not.
     */
    @Override
    public String getSelectSql(String tableName, Set<String> keys, Set<String> columnsNames) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        sb.append(DbmUtil.toCommaString(columnsNames.toArray(), ",", columnQuoter));
        sb.append(" FROM ").append(tableName);
        sb.append(" WHERE ");
        {
            List<String> andKeyList = new ArrayList<>();
            for (String key : keys) {
                andKeyList.add(key + "=?");
            }
            sb.append(DbmUtil.toCommaString(andKeyList.toArray(), " AND ", null));
        }

        return sb.toString();

    }

    /**
     * The SET placeholders come before the WHERE placeholders, so bind the column values first and
     * then the key values. Example: columns {"name"}, keys {"id"} give " UPDATE t SET name=? WHERE
     * id=?".
     */
    @Override
    public String getUpdateSql(String tableName, Set<String> keys, Set<String> columnsNames) {
        StringBuilder sb = new StringBuilder();
        sb.append(" UPDATE ").append(tableName);
        sb.append(" SET ");
        {
            List<String> setList = new ArrayList<>();
            for (String colmnName : columnsNames) {
                setList.add(colmnName + "=?");
            }
            sb.append(DbmUtil.toCommaString(setList.toArray(), ",", null));
        }
        sb.append(" WHERE ");
        {
            List<String> andKeyList = new ArrayList<>();
            for (String key : keys) {
                andKeyList.add(key + "=?");
            }
            sb.append(DbmUtil.toCommaString(andKeyList.toArray(), " AND ", null));
        }
        return sb.toString();
    }

}
