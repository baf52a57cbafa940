/*
 * On a replicating RMS this only forces Store to replicate. Otherwise, for each store it follows
 * npeParent up the parent chain to the nearest JurPerson and writes that entity's name as company
 * on the store's representative supplier. updateCompany loads the two ends, and getParentOfType
 * performs the walk.
 */
package resto.db.upgrade.script.v2_1;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/**
 * Переносим указание компании из Store в представляющего его поставщика
 */
public class UpdateCompanyForRepresentativeSupplier extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {

        if (isReplicatingRMS()) {
            addForcedReplicationClass("Store");
        } else {
            XMLEntityDao dao = getXmlDao();

            for (XMLEntity store : dao.loadAll("Store")) {
                updateCompany(store.tryGetProperty("representativeSupplier"), store.tryGetProperty("npeParent"));
            }
        }
    }

    private void updateCompany(XMLValue supplier, XMLValue npeParent) {
        // Stores without a supplier property, with a null supplier, or without an npeParent
        // property are skipped.
        if (supplier == null || supplier.isNull() || npeParent == null)
            return;

        XMLEntity jurPerson = getParentOfType(getXmlDao().tryLoad(npeParent.getGuidValue()), "JurPerson");
        if (jurPerson == null || jurPerson.isNull())
            return;

        XMLEntity entity = getXmlDao().tryLoad(supplier.getGuidValue());
        if (entity != null) {
            entity.getOrCreateProperty("company").setStringValue(jurPerson.getProperty("name").getStringValue());
            getXmlDao().update(entity);
        }
    }

    /**
     * The walk starts at the entity itself, so an entity of the requested type returns itself. A
     * missing or null parent, or a parent id that tryLoad cannot find, ends the walk with null.
     */
    private XMLEntity getParentOfType(XMLEntity entity, String type) {
        XMLValue parent;
        while(entity != null) {
            if (entity.getConcreteClassName().equals(type))
                return entity;
            parent = entity.tryGetProperty("parent");
            if (parent == null || parent.isNull())
                return null;
            entity = getXmlDao().tryLoad(parent.getGuidValue());
        }
        return null;
    }
}
