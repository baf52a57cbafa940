package resto.db.upgrade.script.helpers;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;
import resto.utils.log4j.RestoLogger;

public class LocalizedValueHelper {

    public static final RestoLogger LOG = RestoLogger.getLogger(LocalizedValueHelper.class);

    /**
     * If entity has name with "defaultResourceId" or "currentResourceId" property equals to oldResourceId,
     * change value of this properties to newResourceId
     * @param entity to change name
     * @param oldResourceId old value of that property
     * @param newResourceId new value of that property
     * @return true if name was changed, false otherwise
     */
    public static boolean changeNameResourceIdIfEquals(@NotNull XMLEntity entity, @NotNull String oldResourceId, @NotNull String newResourceId) {

        boolean modified = false;
        final XMLValue nameProperty = entity.tryGetProperty("name");

        // A missing name or a plain string name is logged and left unchanged, because only
        // localized names carry resource ids.
        if (nameProperty == null){
            LOG.warn.format("Entity have not name: %s", entity);
            return false;
        }

        if (nameProperty.isAtomic()) {
            LOG.warn.format("Entity is not localized! Name: %s, entity: %s", nameProperty.getStringValue(), entity);
            return false;
        }

        final XMLValue defaultResourceIdProperty = nameProperty.tryGetProperty("defaultResourceId");
        if (defaultResourceIdProperty != null && oldResourceId.equals(defaultResourceIdProperty.getStringValue())) {
            defaultResourceIdProperty.setStringValue(newResourceId);
            modified = true;
        }

        final XMLValue currentResourceIdProperty = nameProperty.tryGetProperty("currentResourceId");
        if (currentResourceIdProperty != null && oldResourceId.equals(currentResourceIdProperty.getStringValue())) {
            modified = true;
            currentResourceIdProperty.setStringValue(newResourceId);
        }

        return modified;
    }
}
