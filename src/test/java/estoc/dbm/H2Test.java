/*
 * Runs RoundTripTest on H2 in memory, plus the long-key case with H2's own DDL and checks on bad
 * arguments.
 */
package estoc.dbm;

import static org.junit.Assert.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.Test;

public class H2Test extends RoundTripTest {

    @Override
    protected DbType dbType() {
        return DbType.H2;
    }

    @Override
    protected Connection connect() throws SQLException {
        // An unnamed in-memory URL gives each connection its own private database, gone once
        // closed.
        return DriverManager.getConnection("jdbc:h2:mem:");
    }

    @Test
    public void longKey() throws SQLException {
        // A BIGINT AUTO_INCREMENT key is created by hand, since TableAccess cannot make a Long
        // column.
        longKey("CREATE TABLE wide (id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(10))");
    }

    @Test
    public void rejectsNoTypeAndClosedConnection() throws SQLException {
        assertThrows(IllegalArgumentException.class, () -> new AccessManager(null));
        // Once con is closed, getting a TableAccess must throw IllegalArgumentException.
        con.close();
        assertThrows(IllegalArgumentException.class, () -> tables());
    }
}
