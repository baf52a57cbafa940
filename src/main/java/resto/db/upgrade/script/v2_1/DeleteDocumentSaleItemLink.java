/*
 * Drops the DocumentSaleItemLink table when INFORMATION_SCHEMA lists it, so the step also passes
 * where the table is already gone.
 */
package resto.db.upgrade.script.v2_1;

import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;
import resto.utils.log4j.RestoLogger;

public class DeleteDocumentSaleItemLink extends UpgradeScript {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Override
    public void runUpgradeScript() throws Exception {
        try {
            String sqlDropString = "IF EXISTS(SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'DocumentSaleItemLink') DROP TABLE DocumentSaleItemLink";
            new QueryBuilder(sqlDropString).executeUpdate(getConnection());
        } catch (Exception e) {
            // Any exception from the drop is only logged at info level and does not stop the
            // upgrade.
            LOG.info("Exception: " + e);
        }

    }
}
