/*
 * Runs RoundTripTest on the server named by DBM_MYSQL_URL and checks that @AutoInc on a non-key
 * column is refused.
 */
package estoc.dbm;

import static org.junit.Assert.assertThrows;

import estoc.dbm.annotate.AutoInc;
import estoc.dbm.annotate.Column;
import estoc.dbm.annotate.Pk;
import estoc.dbm.annotate.Table;

import java.sql.Connection;
import java.sql.SQLException;

import org.junit.Test;

/**
 * On the MariaDB server that test.sh starts.
 */
public class MysqlTest extends RoundTripTest {

    @Table("autonopk")
    public static class AutoNoPk {
        @Column @Pk public Integer id;
        @Column @AutoInc public Integer counter;
    }

    @Override
    protected DbType dbType() {
        return DbType.Mysql;
    }

    @Override
    protected Connection connect() throws SQLException {
        // serverConnection drops the shared tables first, since the server keeps them between
        // tests.
        return serverConnection("DBM_MYSQL_URL");
    }

    @Test
    public void rejectsAutoIncOutsideTheKey() {
        assertThrows(UnsupportedOperationException.class, () -> tables().create(AutoNoPk.class));
    }
}
