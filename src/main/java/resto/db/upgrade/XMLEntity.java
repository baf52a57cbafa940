package resto.db.upgrade;

import com.google.common.base.Function;
import com.google.common.base.Predicate;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.EntityRecord;
import resto.db.Guid;
import resto.db.XMLConverter;

/**
 * An entity stored in the table {@code entity}: its record (id, class name, revision, deleted flag,
 * last modifying node) and its XML, rooted at {@code <r>}, as a live {@link XMLValue}. Changes are
 * kept in memory until the entity is written with {@link XMLEntityDao}.
 * <p>
 * Entities are equal only to themselves.
 */
public class XMLEntity extends XMLValue {
    /**
     * Lets Guava collection utilities map entities to their ids.
     */
    public static final Function<XMLEntity, Guid> FUNCTION_ID = XMLEntity::getId;

    public static final Predicate<XMLEntity> NOT_DELETED = entity -> !entity.isDeleted();

    private static final String LOCALIZABLE_VALUE_CLASS = "LocalizableValue";

    @NotNull
    private final EntityRecord record;

    private XMLEntity(@NotNull EntityRecord record, @NotNull Element root) {
        super(root);
        this.record = record;
    }

    /** A new, not yet saved entity of the class: {@code <r><id>...</id></r>}. */
    @NotNull
    public static XMLEntity newEntity(@NotNull String className, @NotNull Guid id) {
        final Element root = DocumentHelper.createElement(XMLConverter.ROOT_ELEMENT);
        root.addElement("id").setText(id.toString());
        // A new record starts at revision 0 and not deleted; XMLEntityDao.save stamps it with the
        // transaction revision.
        return new XMLEntity(new EntityRecord(id, className, XMLConverter.toXml(root), 0, false), root);
    }

    /** The entity whose XML is the record's. */
    @NotNull
    public static XMLEntity fromRecord(@NotNull EntityRecord record) {
        return new XMLEntity(record, XMLConverter.parse(record.getXml()));
    }

    /** The entity's record, its XML brought up to date with the entity's changes. */
    @NotNull
    public EntityRecord getRecord() {
        // The record's XML is refreshed only here, so the DAO must always read the record through
        // this method to write current changes.
        record.setXml(getXml());
        return record;
    }

    @NotNull
    @Override
    public Guid getId() {
        return record.getId();
    }

    public int getRevision() {
        return record.getRevision();
    }

    public boolean isDeleted() {
        return record.isDeleted();
    }

    /** Sets the record's deleted flag, and the property {@code deleted} too when the XML has one. */
    public void setDeleted(boolean deleted) {
        record.setDeleted(deleted);
        // Entities without a deleted property only get the record flag.
        final XMLValue deletedProperty = tryGetProperty("deleted");
        if (deletedProperty != null) {
            deletedProperty.setBooleanValue(deleted);
        }
    }

    /** The class name of the record (the column {@code type}). */
    @NotNull
    public String getEntityRecordClassName() {
        return record.getType();
    }

    /** The root's {@code cls} when it has one, else the record's class name. */
    @NotNull
    @Override
    public String getConcreteClassName() {
        return getConcreteClassName(record.getType());
    }

    /**
     * Makes the property a {@code LocalizableValue} (replacing a plain value) with the custom text;
     * a resource id, when given, becomes both its default and current resource ids, else those
     * already there are kept (or set null when missing).
     */
    public void createOrUpdateLocalizableProperty(@NotNull String name, @Nullable String value, @Nullable String resourceId) {
        final XMLValue property = getOrCreateProperty(name);
        // A null LocalizableValue is rebuilt too, so its null mark goes away before the children
        // are added.
        if (!LOCALIZABLE_VALUE_CLASS.equals(property.tryGetConcreteClassName()) || property.isNull()) {
            property.clearValue();
            property.setConcreteClassName(LOCALIZABLE_VALUE_CLASS);
        }
        property.getOrCreateProperty("customValue").setStringValue(value);
        for (String resourceProperty : new String[]{"defaultResourceId", "currentResourceId"}) {
            // A given resource id overwrites both properties; a null one only fills in missing
            // properties, as null.
            if (resourceId != null || !property.hasProperty(resourceProperty)) {
                property.getOrCreateProperty(resourceProperty).setStringValue(resourceId);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // Identity, not the XML comparison of XMLValue: two entities with equal XML must stay
        // distinct in sets and maps.
        return this == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return getConcreteClassName() + "[" + getId() + "]";
    }
}
