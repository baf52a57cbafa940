/*
 * Copies each deleted XML entity's modified date into its deletedDate property and saves the
 * entity; deleted entities without a modified property are neither changed nor saved.
 */
package resto.db.upgrade.script.v4_3;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

/**
 * Установка deletedDate в дату изменения (modified) удаленных сущностей.
 *
 */
public class SetDeletedDateForDeletedEntities extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        List<XMLEntity> deletedEntities = getXmlDao().loadAllDeleted();
        for(XMLEntity entity: deletedEntities) {
            XMLValue modifiedDateProperty = entity.tryGetProperty("modified");
            // With no modified value there is nothing to copy, so the entity is skipped.
            if(modifiedDateProperty == null) continue;
            // Entities that lack deletedDate receive the property here before the date is set.
            XMLValue deletedDateProperty = entity.getOrCreateProperty("deletedDate");
            deletedDateProperty.setDateValue(modifiedDateProperty.getDateValue());
            getXmlDao().saveOrUpdate(entity);
        }
    }
}
