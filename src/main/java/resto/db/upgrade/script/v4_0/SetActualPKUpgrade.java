/*
 * Brings the primary keys of several tables to the current layout, each table in its own private
 * method called in sequence from runUpgradeScript. Where existing rows could block a key,
 * duplicates are deleted or a key column is filled first. Two of the methods instead replace nulls
 * with zero, in SupplierPriceListItem.costPrice and SavedImage.revision.
 */
package resto.db.upgrade.script.v4_0;

import com.google.common.collect.Lists;

import java.util.List;

import resto.db.DBUtil;
import resto.db.upgrade.FillFactorGroup;
import resto.db.upgrade.UpgradeScript;
import resto.utils.Pair;

/**
 * Обновляет структуру первичных ключей в таблицах
 */
public class SetActualPKUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        fixCustomersTables();
        fixDeliveryModifiers();
        fixDBVersion();
        fixExecutedScript();
        fixDocumentNumberingState();
        fixDelivery();
        fixSavedImageRevision();
        fixPriceListCostPriceNotNull();
    }

    private void fixPriceListCostPriceNotNull() {
        // Null cost prices become 0; the step is skipped when SupplierPriceListItem does not
        // exist.
        if (DBUtil.tableExists(getConnection(),"SupplierPriceListItem")) {
            DBUtil.execute(getConnection(), "UPDATE SupplierPriceListItem SET costPrice = 0 WHERE costPrice IS NULL");
        }
    }

    private void fixCustomersTables() {
        // For the addresses, emails and phones tables the key becomes customerId plus list_index.
        // Indices on customerId are dropped and rows duplicated on those two columns are removed
        // first, since a primary key cannot be built while duplicate pairs remain.
        for (String tableName : Lists.newArrayList("CustomersAddresses", "CustomersEmails", "CustomersPhones")) {
            DBUtil.dropAffectedIndices(getConnection(), tableName, "customerId");
            DBUtil.deleteDuplicates(getConnection(), Lists.newArrayList("customerId", "list_index"), Lists.newArrayList("customerId"), tableName);

            DBUtil.updateColumnsPK(
                    getConnection(),
                    tableName,
                    FillFactorGroup.DEFAULT.getValue(),
                    Lists.newArrayList(
                            Pair.create("customerId", "UNIQUEIDENTIFIER"),
                            Pair.create("list_index", "INT")
                    )
            );
        }
    }

    private void fixDeliveryModifiers() {
        // Same pattern as the customer tables, keyed on deliveryOrderItemId and list_index, but
        // without removing duplicates.
        DBUtil.dropAffectedIndices(getConnection(), "DeliveryModifiers", "deliveryOrderItemId");
        DBUtil.updateColumnsPK(
                getConnection(),
                "DeliveryModifiers",
                FillFactorGroup.DEFAULT.getValue(),
                Lists.newArrayList(
                        Pair.create("deliveryOrderItemId", "UNIQUEIDENTIFIER"),
                        Pair.create("list_index", "INT")
                )
        );
    }

    private void fixDBVersion() {
        List<String> currentDBVersionPK = DBUtil.getPKColumns(getConnection(), "DBVersion");
        // If serverId is not yet part of the key, the column is filled with new GUIDs using the
        // database's own GUID type and generator, so every row has a value before the key is set.
        // The name goes through toSafeCase before it is compared with the listed key columns.
        if (!currentDBVersionPK.contains(DBUtil.toSafeCase("serverId"))) {
            final String guidTypeName = DBUtil.getGuidTypeName(getConnection());
            final String newIdFunction = DBUtil.getGuidNewIdFunction(getConnection());
            DBUtil.fillColumn(getConnection(), "DBVersion", "serverId", guidTypeName, false, newIdFunction);
        }

        DBUtil.updateColumnsPK(
                getConnection(),
                "DBVersion",
                FillFactorGroup.DEFAULT.getValue(),
                Lists.newArrayList(Pair.create("serverId", "UNIQUEIDENTIFIER"))
        );
    }

    private void fixExecutedScript() {
        // UpgradeScripts rows that share the same ExecutedScript are reduced before ExecutedScript
        // alone becomes the key.
        DBUtil.deleteDuplicates(getConnection(), Lists.newArrayList("ExecutedScript"), Lists.newArrayList("ExecutionDate"), "UpgradeScripts");

        DBUtil.updateColumnsPK(
                getConnection(),
                "UpgradeScripts",
                FillFactorGroup.DEFAULT.getValue(),
                Lists.newArrayList(Pair.create("ExecutedScript", "VARCHAR(100)"))
        );
    }

    private void fixDocumentNumberingState() {
        // DocumentNumberingState is keyed on id alone.
        DBUtil.updateColumnsPK(
                getConnection(),
                "DocumentNumberingState",
                FillFactorGroup.DEFAULT.getValue(),
                Lists.newArrayList(Pair.create("id", "UNIQUEIDENTIFIER"))
        );
    }

    private void fixDelivery() {
        // Delivery is likewise keyed on id alone.
        DBUtil.updateColumnsPK(
                getConnection(),
                "Delivery",
                FillFactorGroup.DEFAULT.getValue(),
                Lists.newArrayList(Pair.create("id", "UNIQUEIDENTIFIER"))
        );
    }

    private void fixSavedImageRevision() {
        // Null revisions become 0, but only when SavedImage exists.
        if (DBUtil.tableExists(getConnection(), "SavedImage")) {
            DBUtil.execute(getConnection(), "UPDATE SavedImage        \n" +
                    "SET    revision = 0      \n" +
                    "WHERE  revision IS null  \n"
            );
        }
    }
}
