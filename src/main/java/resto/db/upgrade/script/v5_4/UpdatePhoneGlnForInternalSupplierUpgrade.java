/*
 * For each Store with a representative supplier, writes a gln and a phone onto that supplier
 * entity. The gln is the store's own value or, when that is null, the value of the JurPerson
 * parent of the store's npeParent; the phone always comes from that JurPerson. When replicating,
 * User and its dependencies are forced into replication first.
 */
package resto.db.upgrade.script.v5_4;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

public class UpdatePhoneGlnForInternalSupplierUpgrade extends UpgradeScript {

  private static final String JUR_PERSON_CLASS_NAME      = "JurPerson";
  private static final String NPE_PARENT                 = "npeParent";
  private static final String GLN                        = "gln";
  private static final String PHONE                      = "phone";
  private static final String REPRESENTATIVE_SUPPLIER    = "representativeSupplier";

  @Override
  public void runUpgradeScript() throws Exception {

    // The forced replication classes are registered before any entity is changed.
    if (isReplicatingRMS()) {
      addForcedReplicationClass("User");
      addForcedReplicationUserDependencies();
    }

    for (final XMLEntity store : getXmlDao().loadAll("Store")) {
      final XMLValue supplier = store.tryGetProperty(REPRESENTATIVE_SUPPLIER);
      // Stores whose supplier property is absent, null-valued or without a guid are skipped.
      if (supplier != null && !supplier.isNull()) {
        final Guid supplierId = supplier.getGuidValue();
        if (supplierId != null) {
          updatePhoneAndGln(supplierId, store);
        }
      }
    }

  }

  /**
   * Nothing is written when the store has no npeParent property. When no JurPerson parent is
   * found, the gln comes only from the store and the phone is null, and both are still written,
   * replacing what the supplier held.
   */
  private void updatePhoneAndGln(@NotNull Guid supplierId, @NotNull XMLEntity store) {
    final XMLValue corporatedEntity = store.tryGetProperty(NPE_PARENT);
    if (corporatedEntity != null) {
      final XMLEntity jurPerson = getParentOfType(corporatedEntity.getGuidValue(), JUR_PERSON_CLASS_NAME);

      final String gln;
      // The store's own gln takes priority over the JurPerson's.
      if (store.isPropertyNull(GLN)) {
        gln = jurPerson == null ? null : jurPerson.isPropertyNull(GLN) ? null : jurPerson.getProperty(GLN).getStringValue();
      } else {
        gln = store.getProperty(GLN).getStringValue();
      }

      final String phone = jurPerson == null ? null : jurPerson.isPropertyNull(PHONE) ? null : jurPerson.getProperty(PHONE).getStringValue();

      // The supplier is loaded by id, and each property is created on it if absent.
      final XMLEntity supplier = getXmlDao().load(supplierId);
      supplier.getOrCreateProperty(GLN).setStringValue(gln);
      supplier.getOrCreateProperty(PHONE).setStringValue(phone);
      getXmlDao().update(supplier);
    }
  }

}
