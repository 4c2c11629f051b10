/*
 * Chooses the database-specific data and table access implementations for one configured DbType,
 * and hands each one the caller's JDBC connection.
 */
package estoc.dbm;

import java.sql.Connection;

public class AccessManager {
    private final DbType dbType;

    /**
     * The type is fixed at construction, and a null type is rejected at once, so the later
     * switches never see null.
     */
    public AccessManager(DbType dbType) {
        if (dbType == null) {
            throw new IllegalArgumentException();
        }

        this.dbType = dbType;
    }

    public DataAccess getDataAccess(Connection connection) {

        // A fresh SqlCreator is made on every call, so setting the MySQL quoter here never affects
        // other DataAccess instances.
        SqlCreatorImpl creator = new SqlCreatorImpl();
        switch (dbType) {
            case H2:
            case Derby:
                return new DataAccessImpl(connection, creator);
            case Mysql:
                // MySQL is the only case here that changes the creator, so that column names are
                // quoted with backticks.
                creator.setColumnQuoter("`");
                return new DataAccessImpl(connection, creator);
            case Postgresql:
                return new DataAccessPgsqlImpl(connection, creator);
            case Oracle:
                return new DataAccessOracleImpl(connection, creator);
            default:
                throw new UnsupportedOperationException("DbType=" + dbType);
        }

    }

    /**
     * Returns a new TableAccess on each call; any DbType constant not listed here falls to the
     * default case and throws.
     */
    public TableAccess getTableAccess(Connection connection) {

        TableAccess result = null;
        switch (dbType) {
            case H2:
                result = new TableAccessH2(connection);
                break;
            case Derby:
                result = new TableAccessDerby(connection);
                break;
            case Mysql:
                result = new TableAccessMysql(connection);
                break;
            case Postgresql:
                result = new TableAccessPgsql(connection);
                break;
            case Oracle:
                result = new TableAccessOracle(connection);
                break;
            default:
                throw new UnsupportedOperationException("DbType=" + dbType);
        }

        return result;
    }
}
