/*
 * Runs RoundTripTest on the server named by DBM_PGSQL_URL, plus the long-key case with PostgreSQL
 * DDL.
 */
package estoc.dbm;

import java.sql.Connection;
import java.sql.SQLException;

import org.junit.Test;

/**
 * On the PostgreSQL server that test.sh starts.
 */
public class PgsqlTest extends RoundTripTest {

    @Override
    protected DbType dbType() {
        return DbType.Postgresql;
    }

    @Override
    protected Connection connect() throws SQLException {
        return serverConnection("DBM_PGSQL_URL");
    }

    @Test
    public void longKey() throws SQLException {
        // wide is dropped first because serverConnection drops only Item, Flag and Pair. BIGSERIAL
        // creates the sequence wide_id_seq that the insert reads.
        longKey("DROP TABLE IF EXISTS wide", "CREATE TABLE wide (id BIGSERIAL PRIMARY KEY, name VARCHAR(10))");
    }
}
