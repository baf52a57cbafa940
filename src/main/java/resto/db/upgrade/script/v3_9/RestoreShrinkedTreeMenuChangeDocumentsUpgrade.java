/*
 * Rebuilds TreeMenuChangeDocument records for PriceListItem rows whose documentId has no matching
 * document. It first inserts one item per orphaned PriceListItem row, and then one header per
 * orphaned documentId. Both statements find orphans with the same LEFT JOIN ... IS NULL test, so
 * the item insert must run first; once the headers exist, that test would no longer match those
 * rows. Optional columns are written only when the schema has them.
 */
package resto.db.upgrade.script.v3_9;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoDbSetupResources;

/**
 * Скрипт "восстанавливает" утерянные документы изменения меню по строкам PriceListItem,
 * для которых нет документа TreeMenuChangeDocument.
 */
public class RestoreShrinkedTreeMenuChangeDocumentsUpgrade extends UpgradeScript {

    /**
     * A second run restores nothing new, because after the first run every PriceListItem
     * documentId has a header and the orphan test matches no rows.
     */
    @Override
    public void runUpgradeScript() throws Exception {
        // Nothing is restored unless both document tables exist, since each insert below writes to
        // one of them.
        if (!DBUtil.tableExists(getConnection(), "TreeMenuChangeDocument"))
            return;
        if (!DBUtil.tableExists(getConnection(), "TreeMenuChangeDocumentItem"))
            return;

        // containerId is part of the item insert only when TreeMenuChangeDocumentItem has that
        // column. In that case every restored item gets the same constant identifier for it.
        boolean setContainerId = DBUtil.columnExists(getConnection(), "TreeMenuChangeDocumentItem", "containerId");
        // The dish-of-day value is copied only when both checked tables have isDishOfDay. When
        // either lacks it, the column is left out of both the INSERT list and the SELECT list, so
        // the two lists keep matching positions.
        boolean copyDishOfDay = DBUtil.columnExists(getConnection(), "TreeMenuChangeDocument", "isDishOfDay")
                && DBUtil.columnExists(getConnection(), "PriceListItem", "isDishOfDay");
        // The flyer-program flag works the same way. In the item insert, each orphaned row gets a
        // fresh NEWID id, included becomes including, and price becomes newPrice. num counts from
        // 1 within each documentId in order of product, so a document with three orphaned rows
        // gets items numbered 1, 2 and 3.
        boolean copyFlyerProgram = DBUtil.columnExists(getConnection(), "TreeMenuChangeDocument", "isFlyerProgram")
                && DBUtil.columnExists(getConnection(), "PriceListItem", "isFlyerProgram");

        //language=SQL
        executeUpdate(
                "INSERT INTO TreeMenuChangeDocumentItem (                                                      \n" +
                "    id,                                                                                       \n" +
                (setContainerId
                ? "    containerId,\n"
                : "") +
                "    department,                                                                               \n" +
                "    including,                                                                                \n" +
                (copyDishOfDay
                ? "    isDishOfDay,\n"
                : "") +
                (copyFlyerProgram
                ? "    isFlyerProgram,\n"
                : "") +
                "    newPrice,                                                                                 \n" +
                "    num,                                                                                      \n" +
                "    pricesForCategories,                                                                      \n" +
                "    product,                                                                                  \n" +
                "    document_id,                                                                              \n" +
                "    includeForCategories                                                                      \n" +
                ")                                                                                             \n" +
                "SELECT                                                                                        \n" +
                "    NEWID() id,                                                                               \n" +
                (setContainerId
                ? "    '00000000-0000-0000-0000-000000000000' containerId,\n"
                : "") +
                "    pli.department,                                                                           \n" +
                "    pli.included including,                                                                   \n" +
                (copyDishOfDay
                ? "    pli.isDishOfDay,\n"
                : "") +
                (copyFlyerProgram
                ? "    pli.isFlyerProgram,\n"
                : "") +
                "    pli.price newPrice,                                                                       \n" +
                "    ROW_NUMBER() OVER (PARTITION BY pli.documentId ORDER BY product) num,                     \n" +
                "    pli.pricesForCategories,                                                                  \n" +
                "    pli.product,                                                                              \n" +
                "    pli.documentId document_id,                                                               \n" +
                "    pli.includeForCategories                                                                  \n" +
                "FROM PriceListItem pli LEFT JOIN TreeMenuChangeDocument tmcd ON (pli.documentId = tmcd.id)    \n" +
                "WHERE tmcd.id IS NULL;                                                                        \n");

        // comment and deletePreviousMenu are created before the header insert because that
        // statement always writes both columns, whatever the schema had before.
        DBUtil.createColumnIfNotExists(getConnection(), "TreeMenuChangeDocument", "comment", "nvarchar(255)");
        // Each header groups the orphaned rows by documentId and reuses that id, so the items
        // inserted above attach to it. dateCreated, dateIncoming (from dateFrom), dateModified and
        // documentNumber take the MAX over the group. revision is 0, status is 1,
        // deletePreviousMenu is 0, and both user fields get a fixed user id. The single parameter
        // binds comment to the localized partially-restored message.
        DBUtil.createColumnIfNotExists(getConnection(), "TreeMenuChangeDocument", "deletePreviousMenu", "tinyint");

        //language=SQL
        executeUpdate(new QueryBuilder(
                "INSERT INTO TreeMenuChangeDocument (                                                          \n" +
                "    id,                                                                                       \n" +
                "    revision,                                                                                 \n" +
                "    comment,                                                                                  \n" +
                "    dateCreated,                                                                              \n" +
                "    dateIncoming,                                                                             \n" +
                "    dateModified,                                                                             \n" +
                "    documentNumber,                                                                           \n" +
                "    status,                                                                                   \n" +
                "    userCreated,                                                                              \n" +
                "    userModified,                                                                             \n" +
                "    deletePreviousMenu                                                                        \n" +
                ")                                                                                             \n" +
                "SELECT                                                                                        \n" +
                "    pli.documentId id,                                                                        \n" +
                "    0 revision,                                                                               \n" +
                "    ? comment,                                                                                \n" +
                "    MAX(pli.dateCreated) dateCreated,                                                         \n" +
                "    MAX(pli.dateFrom) dateIncoming,                                                           \n" +
                "    MAX(pli.dateModified) dateModified,                                                       \n" +
                "    MAX(pli.documentNumber) documentNumber,                                                   \n" +
                "    1 status,                                                                                 \n" +
                "    'c831367e-778f-e80f-18f7-bd0843cd10c6' userCreated,                                       \n" +
                "    'c831367e-778f-e80f-18f7-bd0843cd10c6' userModified,                                      \n" +
                "    0 deletePreviousMenu                                                                      \n" +
                "FROM PriceListItem pli LEFT JOIN TreeMenuChangeDocument tmcd ON (pli.documentId = tmcd.id)    \n" +
                "WHERE tmcd.id IS NULL                                                                         \n" +
                "GROUP BY pli.documentId;                                                                      \n",
                LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_PartiallyRestoredDocument)));
    }
}
