/*
 * Removes FAST_MENU_CHANGE numbering state rows and every DocumentNumberingSettings entity whose
 * XML mentions FAST_MENU_CHANGE.
 */
package resto.db.upgrade.script.v1_5;

import resto.db.upgrade.UpgradeScript;

/**
 * Удаляем документ изменения фронтальной менюшки.
 */
public class FastMenuChangeDocumentRemoveUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        executeUpdate("delete from DocumentNumberingState where documentType = 'FAST_MENU_CHANGE'");
        // The like pattern is a substring match on the whole xml text, so a settings entity that
        // mentions this type anywhere is deleted entirely.
        executeUpdate("delete from entity where type = 'DocumentNumberingSettings' and xml like '%FAST_MENU_CHANGE%'");
    }

}
