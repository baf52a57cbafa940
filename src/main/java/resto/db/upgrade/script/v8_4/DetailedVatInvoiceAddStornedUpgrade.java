/*
 * Adds a non-null boolean storned column to DetailedVatInvoice and sets it to false in rows where
 * it is null. It returns without change if the table does not exist.
 */
package resto.db.upgrade.script.v8_4;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.db.upgrade.updaters.ColumnsUpdater;

@AcceleratedUpgrade(
        table = "DetailedVatInvoice",
        columnsUpdater = true,
        dateColumn = "dateIncoming"
)
//Добавление поля storned в таблице DetailedVatInvoice
public class DetailedVatInvoiceAddStornedUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        if(!DBUtil.tableExists(getConnection(),"DetailedVatInvoice")){
            return;
        }

        // The type name and the false literal come from the connection, because SQL spells
        // booleans differently from one database engine to another.
        final String booleanType = DBUtil.getBooleanTypeName(getConnection());
        final String booleanFalse = DBUtil.getBooleanValue(getConnection(),false);

        // makeNotNull together with the false fill gives every existing invoice a definite value,
        // so older invoices read as not storned.
        new ColumnsUpdater(this)
                .updateTable("DetailedVatInvoice")
                .column("storned")
                .makeNotNull()
                .setType(booleanType)
                .fillWith(booleanFalse)
                .whereColumnIsNull()
                .run();
    }
}
