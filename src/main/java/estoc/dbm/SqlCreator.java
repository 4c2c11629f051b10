/*
 * Contract for building parameterised INSERT, DELETE, UPDATE and SELECT text from a table name and
 * sets of column and key names.
 */
package estoc.dbm;

import java.util.Set;

interface SqlCreator {

    public String getInsertSql(String tableName, Set<String> columnsNames);

    public String getDeleteSql(String tableName, Set<String> keys);

    public String getUpdateSql(String tableName, Set<String> keys, Set<String> columnsNames);

    public String getSelectSql(String tableName, Set<String> keys, Set<String> columnsNames);

}
