package resto.db.upgrade;

/**
 * On MS SQL, whether the index holds the table rows; on PostgreSQL, whether the table is
 * clustered on it (CLUSTER ... USING).
 */
public enum IndexType {
    CLUSTERED,
    NONCLUSTERED;

    /**
     * Only CLUSTERED counts; NONCLUSTERED covers every other index.
     */
    public boolean isClustered() {
        return this == CLUSTERED;
    }
}
