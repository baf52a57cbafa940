package resto.db;

import com.google.common.base.Function;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import resto.db.upgrade.FillFactorGroup;

/**
 * An index an upgrade script needs on a table, declared inside
 * {@link resto.db.upgrade.annotations.AcceleratedUpgrade#indexes()}.
 */
@Target({})
@Retention(RetentionPolicy.RUNTIME)
public @interface TableIndex {

    /**
     * The index name; empty means a name made from the table and the columns.
     */
    String name() default "";

    /**
     * Key columns, in order.
     */
    String[] columnNames();

    /**
     * Key columns used on PostgreSQL instead of {@link #columnNames()}, when not empty.
     */
    String[] postgresColumnNames() default {};

    /**
     * Non-key columns stored in the index (INCLUDE).
     */
    String[] includedColumnNames() default {};

    // On PostgreSQL no CLUSTERED keyword is written; the index is created plainly and the table is
    // then marked with ALTER TABLE ... CLUSTER ON it.
    boolean clustered() default false;

    /**
     * The WHERE condition of a filtered index; empty for a plain index.
     */
    String filteringCondition() default "";

    /**
     * The condition used on PostgreSQL instead of {@link #filteringCondition()}, when not empty.
     */
    String postgresFilteringCondition() default "";

    /**
     * Turns the chosen condition text into the final one; the class needs a public no-argument
     * constructor.
     */
    Class<? extends Function<String, String>> filteringConditionProvider() default UseStringCondition.class;

    /**
     * When the database has no filtered indexes, an optional filter is left out and the index is
     * created without it; a mandatory one makes the declaration be skipped.
     */
    boolean filteringIsOptional() default false;

    // Uniqueness takes part in matching against the index found in the database, so changing it
    // makes the declared index differ from the existing one.
    boolean unique() default false;

    /**
     * {@link FillFactorGroup#UNKNOWN} means the fill factor given by the caller.
     */
    FillFactorGroup fillFactor() default FillFactorGroup.UNKNOWN;

    /**
     * Uses the condition text as written.
     */
    class UseStringCondition implements Function<String, String> {
        /**
         * The default provider; an empty condition stays empty, so the index stays unfiltered.
         */
        @Override
        public String apply(String condition) {
            return condition;
        }
    }
}
