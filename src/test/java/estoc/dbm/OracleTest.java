/*
 * Runs RoundTripTest with the Oracle dialect on H2. Boolean columns are refused, as is an
 * auto-increment key that is the only column. The long-key case creates its table and sequence by
 * hand.
 */
package estoc.dbm;

import static org.junit.Assert.assertThrows;

import estoc.dbm.annotate.AutoInc;
import estoc.dbm.annotate.Column;
import estoc.dbm.annotate.Pk;
import estoc.dbm.annotate.Table;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.Test;

/**
 * No Oracle server can be had here: H2 in Oracle compatibility mode stands in for one, with its
 * sequences, nextval and dual.
 */
public class OracleTest extends RoundTripTest {

    /**
     * Its single column is both key and auto-increment, which leaves nothing besides the key to
     * insert.
     */
    @Table("lone")
    public static class Lone {
        @Column @Pk @AutoInc public Integer id;
    }

    @Override
    protected DbType dbType() {
        return DbType.Oracle;
    }

    @Override
    protected Connection connect() throws SQLException {
        // MODE=Oracle gives the Oracle syntax, and the unnamed URL a private database per
        // connection.
        return DriverManager.getConnection("jdbc:h2:mem:;MODE=Oracle");
    }

    @Override
    @Test(expected = UnsupportedOperationException.class)
    public void booleanColumn() throws SQLException {
        tables().create(Flag.class);
    }

    @Test
    public void longKey() throws SQLException {
        // Besides the table, a sequence named seq_wide_id, after table and key column, is created
        // for the insert to take its key from.
        longKey("CREATE TABLE wide (id BIGINT PRIMARY KEY, name VARCHAR2(10))", "CREATE SEQUENCE seq_wide_id");
    }

    @Test
    public void rejectsAutoIncAsTheOnlyColumn() {
        assertThrows(UnsupportedOperationException.class, () -> tables().create(Lone.class));
    }
}
