package resto.db.upgrade.script.v4_5;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Добавляет поле dateToLimit в сущность PriceListItem
 * и заполняет его из соответствующих TreeMenuChangeDocument
 */
public class AddPriceListItemDateToLimitUpgrade extends UpgradeScript {
    
    @Override
    public void runUpgradeScript() throws Exception {

        final String dateTimeType = DBUtil.getDateTimeTypeName(getConnection());

        // Without PriceListItem there is nothing to upgrade.
        if (! DBUtil.tableExists(getConnection(), "PriceListItem")) return;

        // With no source documents, there is nothing to copy from and the column is created not
        // nullable directly.
        if (! DBUtil.tableExists(getConnection(), "TreeMenuChangeDocument")) {
            DBUtil.createOrAlterColumn(getConnection(), "PriceListItem", "dateToLimit", dateTimeType, false);
            return;
        }
        DBUtil.createOrAlterColumn(getConnection(), "PriceListItem", "dateToLimit", dateTimeType, true);

        // The source column may be missing; the fallback below then fills a fixed far-future
        // date.
        final boolean dateToColumnExists = DBUtil.columnExists(getConnection(), "TreeMenuChangeDocument", "dateTo");
        if (dateToColumnExists) {
            // Copies dateTo from each item's document and skips rows already equal to it.
            executeUpdate(
                "UPDATE PriceListItem                                          \n" +
                "   SET dateToLimit = tmcd.dateTo                              \n" +
                "  FROM (SELECT id, dateTo FROM TreeMenuChangeDocument) tmcd   \n" +
                " WHERE PriceListItem.documentId = tmcd.id                     \n" +
                "   AND (PriceListItem.dateToLimit <> tmcd.dateTo              \n" +
                "    OR PriceListItem.dateToLimit IS NULL                      \n" +
                "    )                                                         \n" +
                ";                                                             \n"
            );
        }
        // колонки dateTo нет, или у элемента нет dateTo или документа - выставляем dateToLimit по умолчанию, чтобы не оставалось значений NULL
        executeUpdate("UPDATE PriceListItem SET dateToLimit = '2500-01-01' WHERE dateToLimit IS NULL");

        // Made not nullable only after the backfill, when no null values remain.
        DBUtil.createOrAlterColumn(getConnection(), "PriceListItem", "dateToLimit", dateTimeType, false);
    }

    @Override
    public String getId() {
        // The id suffix makes the upgrade run again on databases that ran it under its old id.
        return "AddPriceListItemDateToLimitUpgrade2";
    }
}
