/*
 * Rewrites the raw XML of every StoreReportManagerSetupList, replacing field names ending in
 * !Forced with the plain names.
 */
package resto.db.upgrade.script.v1_5;

import java.util.List;

import resto.db.EntityRecord;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class RenameOlapTransactionForcedFields extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        List<XMLEntity> storeReportManagerSetupList = dao.loadAll("StoreReportManagerSetupList");
        for (XMLEntity setup : storeReportManagerSetupList) {
            String xml = setup.getXml();
            // replaceAll works on the whole XML text, so any occurrence is replaced, not only
            // field names; '!' is not special in a regex.
            xml = xml.replaceAll("Name!Forced", "Name").replaceAll("Category!Forced", "Category");
            EntityRecord entityRecord = setup.getRecord();
            entityRecord.setXml(xml);
            // Rebuilds the entity from the edited record so the saved entity carries the new XML.
            dao.update(XMLEntity.fromRecord(entityRecord));
        }
    }
}
