/*
 * Checks DbmUtil directly against an H2 in-memory database. fillData is given a row that the
 * caller's own SELECT has positioned, and toCommaString joins values with and without a quote
 * string. The item table comes from the H2 TableAccess, so its columns match Item's annotations.
 */
package estoc.dbm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import estoc.dbm.RoundTripTest.Item;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import org.junit.Test;

public class DbmUtilTest {

    @Test
    public void fillDataMapsTheCallersRow() throws SQLException {
        try (Connection con = DriverManager.getConnection("jdbc:h2:mem:")) {
            new AccessManager(DbType.H2).getTableAccess(con).create(Item.class);
            // id and rate are left out, so the database assigns id 1 to this first row and rate
            // reads back as null.
            con.createStatement().executeUpdate("INSERT INTO item (name, price, data, updated, code, mail)"
                    + " VALUES ('n', 1.50, X'0102', TIMESTAMP '2026-01-02 03:04:05', 'c', 'm')");
            ResultSet rs = con.createStatement().executeQuery("SELECT * FROM item");
            assertTrue(rs.next());
            Item item = DbmUtil.fillData(Item.class, rs);
            assertEquals(Integer.valueOf(1), item.id);
            assertEquals("n", item.name);
            assertEquals(new BigDecimal("1.50"), item.price);
            assertNull(item.rate);
            assertArrayEquals(new byte[] { 1, 2 }, item.data);
            // The value must be a plain java.util.Date, not a subclass such as java.sql.Timestamp,
            // while keeping the same instant.
            assertSame(Date.class, item.updated.getClass());
            assertEquals(Timestamp.valueOf("2026-01-02 03:04:05").getTime(), item.updated.getTime());
            assertEquals("m", item.mail);

            // A null timestamp column must map to a null field rather than fail.
            con.createStatement().executeUpdate("UPDATE item SET updated = NULL");
            rs = con.createStatement().executeQuery("SELECT * FROM item");
            assertTrue(rs.next());
            assertNull(DbmUtil.fillData(Item.class, rs).updated);
        }
    }

    @Test
    public void toCommaStringQuotesOnlyWithAQuoter() {
        assertEquals("`a`,`b`", DbmUtil.toCommaString(new Object[] { "a", "b" }, ",", "`"));
        assertEquals("a AND b", DbmUtil.toCommaString(new Object[] { "a", "b" }, " AND ", null));
        // An empty array gives an empty string, with no quote characters.
        assertEquals("", DbmUtil.toCommaString(new Object[0], ",", "`"));
    }
}
