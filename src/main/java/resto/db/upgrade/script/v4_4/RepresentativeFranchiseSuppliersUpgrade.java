/*
 * For users flagged with representsFranchiseConnectionGroup, fills two missing properties in the
 * XML entity store: the represented outer entity type becomes DEPARTMENT when the user is the
 * supplier of a production order blank, and usePriceList becomes true. Supplier ids from every
 * ProductionOrderBlank are collected first, then all User entities are walked. A user is written
 * back only if a property changed. When isChainOrStandaloneRMS() holds and no ConnectionGroup
 * entity exists, the script returns without changes.
 */
package resto.db.upgrade.script.v4_4;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.utils.log4j.RestoLogger;

public class RepresentativeFranchiseSuppliersUpgrade extends UpgradeScript {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao xmlDao = getXmlDao();
        // When this check is false, the ConnectionGroup lookup is skipped and processing always
        // continues.
        if( isChainOrStandaloneRMS() ) {
            List<XMLEntity> xmlConnectionGroups = xmlDao.loadAll("ConnectionGroup");
            if( xmlConnectionGroups.isEmpty() ) return;
        }

        // Blanks with a missing or null supplier are skipped. A supplier shared by several blanks
        // is stored once, and each user then costs only one set lookup.
        Set<Guid> blankSupplierIds = new HashSet<Guid>();
        for( XMLEntity xmlBlank : xmlDao.loadAll("ProductionOrderBlank") ) {
            XMLValue xmlSupplierId = xmlBlank.tryGetProperty("supplier");
            if( (xmlSupplierId != null) && !xmlSupplierId.isNull() ) {
                blankSupplierIds.add(xmlSupplierId.getGuidValue());
            }
        }
        
        for( XMLEntity xmlUser :  getXmlDao().loadAll("User") ) {
            XMLValue xmlRepresentsFranchiseConnectionGroup = xmlUser.tryGetProperty("representsFranchiseConnectionGroup");
            // getBooleanValue is called only when the property exists, so users without the flag
            // are left untouched.
            if( (xmlRepresentsFranchiseConnectionGroup != null) && xmlRepresentsFranchiseConnectionGroup.getBooleanValue() ) {
                final Guid userId = xmlUser.getId();
                boolean needsUpdate = false;
                
                XMLValue xmlRepresentedFranchiseOuterEntityId = xmlUser.tryGetProperty("representedFranchiseOuterEntityId");
                // A null id here only shows in the log messages; both properties are still filled.
                Guid representedEntityId = null;
                if( (xmlRepresentedFranchiseOuterEntityId != null) && !xmlRepresentedFranchiseOuterEntityId.isNull() ) {
                    representedEntityId = xmlRepresentedFranchiseOuterEntityId.getGuidValue();
                }
                else {
                    LOG.warn.format("Field representedFranchiseOuterEntityId is not specified in counteragent %s", userId);
                }
                
                XMLValue xmlRepresentedFranchiseOuterEntityType = xmlUser.tryGetProperty("representedFranchiseOuterEntityType");
                // The type is set only for blank suppliers and only when absent or null, so an
                // existing value is kept.
                if( blankSupplierIds.contains(userId) ) {
                    if( ((xmlRepresentedFranchiseOuterEntityType == null) || xmlRepresentedFranchiseOuterEntityType.isNull()) ) {
                        // A property that is present but null is reused; it is created only when
                        // missing.
                        if( xmlRepresentedFranchiseOuterEntityType == null ) {
                            xmlRepresentedFranchiseOuterEntityType = xmlUser.createProperty("representedFranchiseOuterEntityType");
                        }
                        LOG.info(String.format(
                            "Setting field representedFranchiseOuterEntityType to Department for counteragent %s that represents outer entity %s",
                            userId, representedEntityId
                        ));
                        xmlRepresentedFranchiseOuterEntityType.setStringValue("DEPARTMENT");
                        needsUpdate = true;
                    }
                }
                
                
                XMLValue xmlUsePriceList = xmlUser.tryGetProperty("usePriceList");
                // Applies to every representing user, blank supplier or not; an existing false
                // value is kept.
                if( (xmlUsePriceList == null) || xmlUsePriceList.isNull() ) {
                    if( xmlUsePriceList == null ) {
                        xmlUsePriceList = xmlUser.createProperty("usePriceList");
                    }
                    LOG.info(String.format(
                        "Setting field usePriceList to true for counteragent %s that represents outer entity %s",
                        userId, representedEntityId
                    ));
                    xmlUsePriceList.setBooleanValue(true);
                    needsUpdate = true;
                }
                
                // Unchanged users are not written, so a second run after success writes nothing.
                if( needsUpdate ) {
                    xmlDao.update(xmlUser);
                }
            }
        }
    }
}
