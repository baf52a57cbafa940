/*
 * Removes the two rounding-service products from the items of TreeMenuChangeDocument, then sets
 * status 0 on every document that is left with no items. On a replicating RMS it also queues
 * Product for forced replication, but unlike the other scripts it does not return there, so the
 * SQL runs in both modes. The three statements run in order on the same connection. Document ids
 * are passed from the INSERT to the UPDATE through RestoTemp under one fixed requestId string.
 */
package resto.db.upgrade.script.v6_4;

import org.jetbrains.annotations.NotNull;

import resto.db.PredefinedGuids;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;

public class DeleteRoundServiceFromTreeMenuChangeDocumentAndForceReplicationProduct extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) {
            addForcedReplicationClass("Product");
        }

        // удаление услуг округлений из товарных ресурсов документа на изменение состояния касс и из меню
        new QueryBuilder("DELETE FROM TreeMenuChangeDocumentItem WHERE product IN (?, ?)",
                PredefinedGuids.PRODUCT_ROUNDING_DOWN_GUID.getId(), PredefinedGuids.PRODUCT_ROUNDING_PRICE_PER_UNIT_GUID.getId())
                .execute(getConnection());

        // пометка обработанными документов, в которых нет товаров для обработки
        new QueryBuilder("INSERT INTO RestoTemp(valueId, requestId)                 \n" +
                "   SELECT doc.id, 'c8788cfd-5da2-4d6b-9f5b-9664cab4a099'  \n" +
                "     FROM TreeMenuChangeDocument doc                      \n" +
                "LEFT JOIN TreeMenuChangeDocumentItem item                 \n" +
                "       ON doc.id = item.document_id                       \n" +
                "    WHERE item.id IS NULL                                 \n" +
                " GROUP BY doc.id, item.document_id                        \n" +
                "   HAVING COUNT(item.document_id) = 0                     \n")
                .execute(getConnection());
        // The UPDATE touches only the ids that the INSERT above wrote under the same requestId
        // literal, so both strings must stay identical.
        new QueryBuilder("UPDATE TreeMenuChangeDocument SET status = 0                                                          \n" +
                " WHERE id IN (SELECT valueId FROM RestoTemp WHERE requestId = 'c8788cfd-5da2-4d6b-9f5b-9664cab4a099') \n")
                .execute(getConnection());
    }

    @NotNull
    @Override
    public String getId() {
        // The script reports this fixed string as its identity rather than the bare class name.
        return "DeleteRoundServiceFromTreeMenuChangeDocumentAndForceReplicationProduct2";
    }
}
