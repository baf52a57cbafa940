/*
 * Loads the PenaltyOrBonusType entity whose id is parsed from the quoted literal. If the entity
 * exists and its name contains the misspelled word, the script replaces every occurrence with the
 * corrected spelling and saves the entity.
 */
package resto.db.upgrade.script.v1_4;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/**
 * При создании ресурса с предопределённым типом штрафа была допущена опечатка.
 */
public class RenameInventoryPenaltyName extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        XMLEntity inventoryShortagePenaltyType = dao.tryLoad(
                "PenaltyOrBonusType",
                Guid.parseUUID("'inventoryShortagePenaltyType'")
        );

        if (inventoryShortagePenaltyType != null) {
            // getProperty is called without a null check, so the entity must already have a name.
            XMLValue nameProperty = inventoryShortagePenaltyType.getProperty("name");
            String name = nameProperty.getStringValue();

            // A name without the misspelling leaves the entity unsaved, so running the script
            // again changes nothing.
            if (name.contains("ивентаризации")) {
                nameProperty.setStringValue(name.replace("ивентаризации", "инвентаризации"));
                dao.update(inventoryShortagePenaltyType);
            }
        }
    }

}
