/*
 * When Customer exists, adds four date-time columns for consent and processing periods, then
 * splits notification preferences into receivesOrderStatusNotifications,
 * receivesLoyaltySystemNotifications and receivesPromotionalNotifications, each made non-null. If
 * the old receivesNotifications column exists, it seeds the order-status flag and is then emptied;
 * otherwise it is created and the order-status flag defaults to true. The loyalty and promotional
 * flags copy the order-status flag, so the steps must keep this order.
 */
package resto.db.upgrade.script.v7_0;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.db.upgrade.updaters.ColumnsUpdater;

/**
 * Добавление даты согласия и параметра receivesNotifications в исходящие миграции
 */
@AcceleratedUpgrade(table = "Customer", dateColumn = "", columnsUpdater = true)
public class AddCustomerConsentDateToReceivesNotificationsUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), "Customer")) {
            return;
        }

        String dateTimeType = DBUtil.getDateTimeTypeName(getConnection());
        String booleanType = DBUtil.getBooleanTypeName(getConnection());

        // Добавляем даты согласия для исходящих коммуникаций
        DBUtil.createOrAlterColumn(getConnection(), "Customer", "consentDateFrom",
                dateTimeType, true);
        DBUtil.createOrAlterColumn(getConnection(), "Customer", "consentDateTo",
                dateTimeType, true);
        DBUtil.createOrAlterColumn(getConnection(), "Customer", "processingDateFrom",
                dateTimeType, true);
        DBUtil.createOrAlterColumn(getConnection(), "Customer", "processingDateTo",
                dateTimeType, true);

        // Разделяем компоненты receivesNotifications на отдельные параметры.
        if (DBUtil.columnExists(getConnection(), "Customer", "receivesNotifications")) {
            // Only null rows are filled: the old flag is copied, and a null old flag becomes the
            // bound true, so old NULL gives true and old false stays false.
            new ColumnsUpdater(this)
                    .updateTable("Customer")
                    .column("receivesOrderStatusNotifications")
                    .makeNotNull()
                    .setType(booleanType)
                    .fillWith("COALESCE(receivesNotifications, ?)", true)
                    .whereColumnIsNull()
                    .run();

            DBUtil.alterColumnIfExists(getConnection(), "Customer", "receivesNotifications",
                    booleanType, false);

            // Sets every remaining old value to NULL; it must follow the copy above, or the stored
            // preferences would be lost.
            new ColumnsUpdater(this)
                    .updateTable("Customer")
                    .column("receivesNotifications")
                    .makeNullable()
                    .setType(booleanType)
                    .fillWith("NULL")
                    .whereColumnIsNotNull()
                    .run();
        } else {
            DBUtil.createOrAlterColumn(getConnection(), "Customer", "receivesNotifications",
                    booleanType, true);

            // With no old column to inherit from, each null order-status flag gets the bound true.
            new ColumnsUpdater(this)
                    .updateTable("Customer")
                    .column("receivesOrderStatusNotifications")
                    .makeNotNull()
                    .setType(booleanType)
                    .fillWith("?", true)
                    .whereColumnIsNull()
                    .run();
        }

        // Reads the order-status column that either branch filled, so a customer with it false
        // also starts with loyalty notifications off.
        new ColumnsUpdater(this)
                .updateTable("Customer")
                .column("receivesLoyaltySystemNotifications")
                .makeNotNull()
                .setType(booleanType)
                .fillWith("receivesOrderStatusNotifications")
                .whereColumnIsNull()
                .run();

        new ColumnsUpdater(this)
                .updateTable("Customer")
                .column("receivesPromotionalNotifications")
                .makeNotNull()
                .setType(booleanType)
                .fillWith("receivesOrderStatusNotifications")
                .whereColumnIsNull()
                .run();

    }
}
