/*
 * Runs the shared RoundTripTest cases on a fresh in-memory Derby database per test and expects a
 * Boolean column to be refused.
 */
package estoc.dbm;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.Test;

/**
 * Each test has its own in-memory database.
 */
public class DerbyTest extends RoundTripTest {

    /**
     * Counter that gives each connection a new database name (dbm1, dbm2 and so on); it advances
     * each time connect runs.
     */
    private static int databases;

    @Override
    protected DbType dbType() {
        return DbType.Derby;
    }

    @Override
    protected Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:derby:memory:dbm" + (++databases) + ";create=true");
    }

    @Override
    @Test(expected = UnsupportedOperationException.class)
    public void booleanColumn() throws SQLException {
        // Replaces the inherited case, so creating Flag must throw.
        tables().create(Flag.class);
    }
}
