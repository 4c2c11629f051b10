/*
 * Maps JDBC rows onto annotated bean fields and reads field values back, and also joins lists of
 * names for the SQL builders. fillData creates a bean through its no-argument constructor and
 * walks the fields declared on the class. Each field that ColumnInfo marks as a column is passed
 * to setVlaueToField, which calls a matching setX method if one exists and otherwise writes the
 * field directly. getVlaueFromField does the reverse and wraps null in TypedNull so the caller
 * still has the column's type. Reflection failures come out as unchecked RuntimeException.
 */
package estoc.dbm;

import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class DbmUtil {

    /**
     * Zero-length argument array for calling getters.
     */
    private static final Object[] EMPTY_ARRAY = new Object[] {};

    /**
     * Joins the toString of each element with seperator and wraps each one in columnQuoter, or in
     * nothing when it is null. Example: {"a","b"} with "," and "`" gives `a`,`b`. An empty array
     * gives an empty string, and a null element throws NullPointerException.
     */
    public static String toCommaString(Object[] ary, String seperator, String columnQuoter) {
        String qt = "";
        if (columnQuoter != null) {
            qt = columnQuoter;
        }
        StringBuilder buff = new StringBuilder();
        for (int i = 0; i < ary.length; i++) {
            if (i > 0) {
                buff.append(seperator);
            }
            buff.append(qt).append(ary[i].toString()).append(qt);
        }
        return buff.toString();
    }

    /**
     * The bean class needs an accessible no-argument constructor. The checked reflection errors it
     * can raise are rethrown below as RuntimeException.
     */
    public static <T> T fillData(Class<T> classType, ResultSet rs) throws SQLException {
        try {
            T bean = classType.newInstance();

            // getDeclaredFields returns only the fields declared on classType itself, so columns
            // inherited from a superclass are left unset.
            for (Field field : classType.getDeclaredFields()) {
                ColumnInfo col = new ColumnInfo(field);
                if (col.isColumn()) {
                    // Timestamp columns are copied into a new java.util.Date, so the bean never
                    // keeps the JDBC driver's own subclass instance. SQL NULL stays null.
                    if (col.isTimeStamp()) {
                        // The timestamp branch looks the column up by the Java field name. The
                        // other branches use col.getName().
                        Date d = (Date) rs.getObject(field.getName());
                        setVlaueToField(bean, col, d == null ? null : new Date(d.getTime()));
                    } else if (col.getType() == byte[].class) {
                        // getObject gives a java.sql.Blob for a BLOB column, so byte[] columns
                        // are read with getBytes.
                        setVlaueToField(bean, col, rs.getBytes(col.getName()));
                    } else {
                        setVlaueToField(bean, col, rs.getObject(col.getName()));
                    }
                }
            }
            return bean;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        }
    }

    
    /**
     * Looks for a declared method on the runtime class whose only parameter is exactly
     * col.getType(). If none matches, for example when the setter takes a primitive but the field
     * is a wrapper, the value is written straight to the field. Example: column "price" gives
     * setPrice.
     */
    public static void setVlaueToField(Object data, ColumnInfo col, Object value) {
        String setterName = getSetterName(col.getName());
        try {
            try {
                Class<?>[] types = new Class<?>[] { col.getType() };
                data.getClass().getDeclaredMethod(setterName, types).invoke(data, value);
            }
            catch (NoSuchMethodException e) {
                // セッタがない場合は直接フィールドへ
                col.getField().set(data, value);
            }
        }
        catch (Exception e) {
            // A setter that throws, a value of the wrong type, or an inaccessible field all end up
            // wrapped here unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * Calls the no-argument getX method, or reads the field if there is no such method. A null
     * result is replaced by a TypedNull that carries the column's Java type.
     */
    public static Object getVlaueFromField(Object data, ColumnInfo col) {
        String getterName = getGetterName(col.getName());
        Object value;
        try {
            try {
                value = data.getClass().getDeclaredMethod(getterName, new Class<?>[0]).invoke(data, EMPTY_ARRAY);
            }
            catch (NoSuchMethodException e) {
                // ゲッタがない場合は直接フィールドから
                value = col.getField().get(data);
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        if (value == null) {
            value = new TypedNull(col.getType());
        }
        return value;
    }

    /**
     * Only the first character is upper-cased, so "userId" gives "setUserId".
     */
    private static String getSetterName(String fieldName) {
        String top = fieldName.substring(0, 1);
        StringBuilder buff = new StringBuilder();
        buff.append("set").append(top.toUpperCase()).append(fieldName.substring(1));
        return buff.toString();
    }

    private static String getGetterName(String fieldName) {
        String top = fieldName.substring(0, 1);
        StringBuilder buff = new StringBuilder();
        buff.append("get").append(top.toUpperCase()).append(fieldName.substring(1));
        return buff.toString();
    }

}
