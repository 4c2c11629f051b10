/*
 * Subclasses supply dbType and connect. open and close wrap every test in a fresh connection held
 * in con. tables() and data() build a new AccessManager on that connection at each call. The
 * nested annotated classes are the schemas. Item covers every column kind and annotation, Flag a
 * Boolean column, and Pair a two-column key reached through getters and setters. NoPk, PkStamp and
 * TwoAuto are definitions the library must refuse, and Wide's Long key is created by a subclass's
 * own DDL passed to longKey.
 */
package estoc.dbm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import estoc.dbm.annotate.AutoInc;
import estoc.dbm.annotate.Column;
import estoc.dbm.annotate.Index;
import estoc.dbm.annotate.NotNull;
import estoc.dbm.annotate.Pk;
import estoc.dbm.annotate.Table;
import estoc.dbm.annotate.TimeStamp;
import estoc.dbm.annotate.Unique;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs a caller runs through AccessManager, written once. Each subclass runs them on one
 * database.
 */
public abstract class RoundTripTest {

    @Table("item")
    public static class Item {
        @Column @Pk @AutoInc public Integer id;
        @Column(40) @NotNull public String name;
        @Column(value = 10, value2 = 2) public BigDecimal price;
        @Column public Double rate;
        @Column(16) public byte[] data;
        @Column @TimeStamp public Date updated;
        @Column(20) @Index public String code;
        @Column(40) @Unique public String mail;
        public String note;
    }

    @Table("flag")
    public static class Flag {
        @Column @Pk @AutoInc public Integer id;
        @Column public Boolean active;
    }

    /** Two keys, read and written through its getters and setters. */
    @Table("pair")
    public static class Pair {
        @Column @Pk private Integer num;
        @Column(10) @Pk private String kind;
        @Column(20) private String label;

        public Integer getNum() { return num; }
        public void setNum(Integer num) { this.num = num; }
        public String getKind() { return kind; }
        public void setKind(String kind) { this.kind = kind; }
        public String getLabel() { return label; }
        public void setLabel(String label) { this.label = label; }
    }

    @Table("nopk")
    public static class NoPk {
        @Column(10) public String name;
    }

    @Table("pkstamp")
    public static class PkStamp {
        @Column @Pk @TimeStamp public Date at;
    }

    @Table("twoauto")
    public static class TwoAuto {
        @Column @Pk @AutoInc public Integer a;
        @Column @AutoInc public Integer b;
    }

    @Table("wide")
    public static class Wide {
        @Column @Pk @AutoInc public Long id;
        @Column(10) public String name;
    }

    /**
     * Set by open before each test, or earlier inside serverConnection when connect calls it, and
     * closed after each test.
     */
    protected Connection con;

    protected abstract DbType dbType();

    protected abstract Connection connect() throws SQLException;

    /** A server's connection from the URL in the named environment variable, with no tables of these tests. */
    protected Connection serverConnection(String variable) throws SQLException {
        // A missing variable fails with a message instead of a NullPointerException from
        // getConnection.
        String url = System.getenv(variable);
        assertNotNull(variable + " is not set: run the tests through test.sh", url);
        // con is assigned before the drops because tables() reads it.
        con = DriverManager.getConnection(url);
        for (Class<?> table : new Class<?>[] { Item.class, Flag.class, Pair.class }) {
            tables().drop(table);
        }
        return con;
    }

    @Before
    public void open() throws SQLException {
        con = connect();
    }

    @After
    public void close() throws SQLException {
        con.close();
    }

    /**
     * Both accessors use whatever con holds at the call, so they must be called after open has
     * run.
     */
    protected TableAccess tables() {
        return new AccessManager(dbType()).getTableAccess(con);
    }

    protected DataAccess data() {
        return new AccessManager(dbType()).getDataAccess(con);
    }

    private static Item item(String name, BigDecimal price, Double rate) {
        Item item = new Item();
        item.name = name;
        item.price = price;
        item.rate = rate;
        item.data = new byte[] { 1, 2, 3 };
        item.code = "c-" + name;
        item.mail = name + "@example.com";
        item.note = "not a column";
        return item;
    }

    private static void assertItem(Item expected, Item actual) {
        assertEquals(expected.id, actual.id);
        assertEquals(expected.name, actual.name);
        assertEquals(expected.price, actual.price);
        assertEquals(expected.rate, actual.rate);
        assertArrayEquals(expected.data, actual.data);
        // MySQL's TIMESTAMP keeps whole seconds.
        assertEquals(expected.updated.getTime(), actual.updated.getTime(), 1000);
        assertEquals(expected.code, actual.code);
        assertEquals(expected.mail, actual.mail);
        assertNull(actual.note);
    }

    @Test
    public void roundTrip() throws SQLException {
        TableAccess tables = tables();
        DataAccess data = data();
        tables.create(Item.class);
        Item a = item("a", new BigDecimal("12.34"), 1.5);
        Item b = item("b", null, null);
        // insert returns the same object it was given, with id and updated set on it.
        assertSame(a, data.insert(a));
        assertSame(b, data.insert(b));
        assertNotNull(a.id);
        assertNotEquals(a.id, b.id);
        assertNotNull(a.updated);
        assertItem(a, data.select(Item.class, a.id));
        assertItem(b, data.select(Item.class, b.id));

        a.name = "a2";
        a.rate = null;
        a.data = new byte[] { 9 };
        assertSame(a, data.update(a));
        assertItem(a, data.select(Item.class, a.id));

        // delete reports true when a row went and false when none did, and update of a missing row
        // returns null.
        assertTrue(data.delete(b));
        assertNull(data.select(Item.class, b.id));
        assertFalse(data.delete(b));
        assertNull(data.update(b));

        Item sameMail = item("c", null, null);
        sameMail.mail = a.mail;
        // A repeated mail breaks @Unique, and a null name breaks @NotNull; both must surface as
        // SQLException.
        assertThrows(SQLException.class, () -> data.insert(sameMail));
        assertThrows(SQLException.class, () -> data.insert(item(null, null, null)));

        dropAndCreateAgain(tables, a.id);
    }

    /** After the drop the table is gone, so it is created again, empty. */
    protected void dropAndCreateAgain(TableAccess tables, Integer id) throws SQLException {
        tables.drop(Item.class);
        tables.create(Item.class);
        assertNull(data().select(Item.class, id));
    }

    @Test
    public void booleanColumn() throws SQLException {
        tables().create(Flag.class);
        DataAccess data = data();
        Flag flag = new Flag();
        flag.active = true;
        data.insert(flag);
        // The key set by insert is read back from the object itself.
        assertEquals(Boolean.TRUE, data.select(Flag.class, flag.id).active);
        flag.active = false;
        data.update(flag);
        assertEquals(Boolean.FALSE, data.select(Flag.class, flag.id).active);
    }

    @Test
    public void compositeKey() throws SQLException {
        tables().create(Pair.class);
        DataAccess data = data();
        Pair one = new Pair();
        one.setNum(1);
        one.setKind("x");
        one.setLabel("first");
        Pair two = new Pair();
        two.setNum(1);
        two.setKind("y");
        two.setLabel("second");
        data.insert(one);
        data.insert(two);
        // Key values are passed in @Pk field order, num then kind, as here 1 and "x".
        assertEquals("first", data.select(Pair.class, 1, "x").getLabel());

        one.setLabel("changed");
        assertSame(one, data.update(one));
        assertEquals("changed", data.select(Pair.class, 1, "x").getLabel());
        assertEquals("second", data.select(Pair.class, 1, "y").getLabel());

        // Only the row with kind x goes, and the one sharing num 1 stays.
        assertTrue(data.delete(one));
        assertNull(data.select(Pair.class, 1, "x"));
        assertEquals("second", data.select(Pair.class, 1, "y").getLabel());
    }

    /** TableAccess has no Long type, so the caller makes the table with the given SQL. */
    protected void longKey(String... ddl) throws SQLException {
        for (String sql : ddl) {
            // Each DDL string runs as its own statement, in the order given.
            con.createStatement().executeUpdate(sql);
        }
        DataAccess data = data();
        Wide row = new Wide();
        row.name = "a";
        data.insert(row);
        // insert must have set the Long key, whether from an auto-increment column or a sequence.
        assertNotNull(row.id);
        row.name = "b";
        assertSame(row, data.update(row));
        assertEquals("b", data.select(Wide.class, row.id).name);
        assertTrue(data.delete(row));
    }

    @Test
    public void rejectsInvalidDefinitions() {
        TableAccess tables = tables();
        // Both fail in validation before any SQL runs, so no table is created.
        assertThrows(UnsupportedOperationException.class, () -> tables.create(PkStamp.class));
        assertThrows(UnsupportedOperationException.class, () -> tables.create(TwoAuto.class));

        DataAccess data = data();
        NoPk row = new NoPk();
        // These fail without touching the database, since nopk is never created.
        assertThrows(UnsupportedOperationException.class, () -> data.select(NoPk.class, "x"));
        assertThrows(UnsupportedOperationException.class, () -> data.update(row));
        assertThrows(UnsupportedOperationException.class, () -> data.delete(row));
    }
}
