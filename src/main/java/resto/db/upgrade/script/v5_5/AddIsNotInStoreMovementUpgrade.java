/*
 * Ensures every Product has an isNotInStoreMovement property, passing false as its value, and
 * saves each product. When replicating, product-related classes are forced into replication first.
 */
package resto.db.upgrade.script.v5_5;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class AddIsNotInStoreMovementUpgrade extends UpgradeScript {

  @Override
  public void runUpgradeScript() throws Exception {
    if (isReplicatingRMS()){
      addForcedReplicationClass("Product");
      addForcedReplicationClass("ProductGroup");
      addForcedReplicationClass("ProductCategory");
      addForcedReplicationClass("MeasureUnit");
      addForcedReplicationClass("CookingPlaceType");
    }

    XMLEntityDao dao = getXmlDao();

    for (XMLEntity entity : dao.iterateAll("Product")) {
      // Every product is updated, whether or not the property already existed.
      entity.getOrCreateProperty("isNotInStoreMovement", "false");
      dao.update(entity);
    }

  }
}
