/*
 * Contract for single-entity select by key, insert, update and delete, each reporting database
 * failures as SQLException.
 */
package estoc.dbm;

import java.sql.SQLException;

public interface DataAccess {
    <T> T select(Class<T> clazz, Object... params) throws SQLException;

    boolean delete(Object entity) throws SQLException;

    <T> T insert(T entity) throws SQLException;

    <T> T update(T entity) throws SQLException;
}
