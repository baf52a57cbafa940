/*
 * Deletes SupplierInfo entities whose nativeProduct lookup gives null or points to a product with
 * type OUTER. Entities whose product has no type property, or a different type, are kept. Every
 * SupplierInfo from loadAll is checked and deleted one at a time.
 */
package resto.db.upgrade.script.v2_2;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class DeleteSupplierInfoWithOuterNativeProduct extends UpgradeScript {

    public static final String OUTER = "OUTER";

    @Override
    public void runUpgradeScript() throws Exception {
        deleteSupplierInfoWithOuterNativeProduct();
    }

    private void deleteSupplierInfoWithOuterNativeProduct() {
        XMLEntityDao dao = getXmlDao();
        List<XMLEntity> entities = dao.loadAll("SupplierInfo");
        for (XMLEntity entity : entities) {
            XMLEntity nativeProductProperty = dao.tryGetXMLEntityProperty(entity, "nativeProduct");
            // A null result here deletes the SupplierInfo outright, without looking at any type.
            if (nativeProductProperty == null) {
                dao.delete(entity);
                continue;
            }
            XMLValue type = nativeProductProperty.tryGetProperty("type");
            // Without a type property the product cannot be classed as OUTER, so the entity is
            // kept.
            if (type == null) {
                continue;
            }
            // Putting the constant first means a null string value compares as not OUTER instead
            // of failing.
            boolean isOuterNativeProduct = OUTER.equals(type.getStringValue());
            if (isOuterNativeProduct) {
                dao.delete(entity);
            }
        }
    }

    @NotNull
    @Override
    public String getId() {
        // The id names both deletion cases, null and OUTER, rather than matching the class name.
        return "DeleteSupplierInfoWithNullAndOuterNativeProduct";
    }
}
