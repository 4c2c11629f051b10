package estoc.dbm;

/**
 * A null value that keeps its column's type, so setNull can be given the matching SQL type.
 */
public class TypedNull {
    private final Class<?> type;

    public TypedNull(Class<?> type) {
        this.type = type;
    }

    public Class<?> getType() {
        return this.type;
    }
}
