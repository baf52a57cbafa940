package resto.db.upgrade;

/**
 * Fill factors (percent of a page filled when it is written) the upgrader gives tables and
 * indexes.
 */
public enum FillFactorGroup {
    /**
     * Indexes and primary keys made by the upgrade.
     */
    DEFAULT(90),
    /**
     * Not set: the database's own default applies.
     */
    UNKNOWN(-1);

    /**
     * -1 for UNKNOWN; index DDL writes FILLFACTOR only for values above zero.
     */
    private final int value;

    FillFactorGroup(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
