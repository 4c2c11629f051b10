package estoc.dbm;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.Test;

/**
 * Each test has its own in-memory database: Derby refuses DROP TABLE while a select's ResultSet is
 * still open, and the select leaves it open.
 */
public class DerbyTest extends RoundTripTest {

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
    protected void dropAndCreateAgain(TableAccess tables, Integer id) {
    }

    /** Derby's create has no IF NOT EXISTS, so creating again fails unless the drop worked. */
    @Test
    public void dropsTable() throws SQLException {
        TableAccess tables = tables();
        tables.create(Item.class);
        tables.drop(Item.class);
        tables.create(Item.class);
    }

    @Override
    @Test(expected = UnsupportedOperationException.class)
    public void booleanColumn() throws SQLException {
        tables().create(Flag.class);
    }
}
