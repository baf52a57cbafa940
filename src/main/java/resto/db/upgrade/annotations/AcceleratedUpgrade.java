package resto.db.upgrade.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import resto.db.TableIndex;

/**
 * Describes accelerated upgrade rules for a table, attached to an upgrade script class.
 * The annotation is repeatable.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(AcceleratedUpgrade.Container.class)
public @interface AcceleratedUpgrade {

    /**
     * A target table the rules are applied to.
     */
    String table();

    /**
     * Defines a set of indexes necessary for additional upgrade process.
     */
    TableIndex[] indexes() default {};

    /**
     * A name of date column, which is used to divide <code>table</code> into partitions for multi-threaded
     * processing.
     */
    String dateColumn();

    /**
     * A name of ID column for the table.
     * Defaults to <code>id</code>
     */
    String idColumn() default "id";

    /**
     * Specifies whether the updater is a columns updater.
     */
    boolean columnsUpdater();

    /**
     * Specifies whether an accelerated updater is read-only.
     * Defaults to <code>false</code>.
     */
    boolean readOnly() default false;

    /**
     * Holder the compiler uses when AcceleratedUpgrade is repeated on one class; it needs the same
     * target and runtime retention to be read by reflection.
     */
    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    @interface Container {
        /**
         * Each repeated annotation, in declaration order.
         */
        AcceleratedUpgrade[] value();
    }
}
