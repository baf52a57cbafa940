/*
 * Marks as deleted each PointOfSale listed in the pointsOfSale collection of a deleted Group. All
 * groups are loaded, and those that are not deleted or have no points of sale are skipped. Each
 * referenced point of sale is loaded by its Guid, flagged deleted and updated one at a time. Log
 * lines name the group and each point of sale.
 */
package resto.db.upgrade.script.v2_6;

import java.util.List;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class DeletePointsOfSaleLinkedToDeletedGroups extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        List<XMLEntity> groups = dao.loadAll("Group");

        for (XMLEntity group : groups) {
            if (!group.isDeleted()) {
                continue;
            }
            XMLValue pointsOfSale = group.tryGetProperty("pointsOfSale");

            // A group whose pointsOfSale property is missing or null has nothing to cascade.
            if (pointsOfSale == null || pointsOfSale.isNull()) {
                continue;
            }
            XMLValue groupName = group.tryGetProperty("name");
            // A missing name logs as "?" instead of failing.
            log().info(String.format("Checking point of sales for deleted group %s (%s)", group.getId(),
                    groupName != null ? groupName.getStringValue() : "?"));

            for (XMLValue posItem : pointsOfSale.getCollectionValue()) {
                Guid posId = posItem.getGuidValue();

                // Null ids and ids that no longer load are skipped, so dangling references do not
                // stop the loop.
                if (posId == null) {
                    continue;
                }
                XMLEntity pos = dao.tryLoad(posId);

                if (pos == null) {
                    continue;
                }
                XMLValue nameProperty = pos.tryGetProperty("name");
                log().info(String.format("Marking as deleted: PointOfSale %s (%s)", posId,
                        nameProperty != null ? nameProperty.getStringValue() : "?"));
                // The flag is set and saved without first checking whether the point of sale is
                // already deleted.
                pos.setDeleted(true);
                dao.update(pos);
            }
        }
    }
}
