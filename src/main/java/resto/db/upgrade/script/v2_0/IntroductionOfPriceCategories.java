/*
 * Adds DiscountCard and User to the forced replication classes, and deletes the
 * ForcedReplicationClass rows for TreeMenuChangeDocumentItem and OrderPaymentEvent.
 */
package resto.db.upgrade.script.v2_0;

import org.jetbrains.annotations.NotNull;

import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;

public class IntroductionOfPriceCategories extends UpgradeScript {
    @NotNull
    @Override
    public String getId() {
        // The script is identified by this fixed string, not by whatever getId returns in
        // UpgradeScript.
        return "IntroductionOfPriceCategoriesFixed";
    }

    @Override
    public void runUpgradeScript() throws Exception {
        addForcedReplicationClass("DiscountCard");
        addForcedReplicationClass("User");
        new QueryBuilder("delete from ForcedReplicationClass " +
                "where className in ('TreeMenuChangeDocumentItem', 'OrderPaymentEvent')").execute(getConnection());
    }
}
