/*
 * Moves supplier price data from SupplierInfo entities into two new relational tables,
 * SupplierPriceList and SupplierPriceListItem. runUpgradeScript creates either table if it is
 * missing, then copyData groups SupplierInfo entities by supplier. It creates one price list per
 * supplier and one item row per SupplierInfo, then deletes the migrated entities. Both create
 * steps first count existing rows for the computed price list id and skip that supplier if any are
 * found. This lets a partly finished run be repeated, provided Guid.named returns the same id for
 * the same supplier each time.
 */
package resto.db.upgrade.script.v3_9;

import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.joda.time.LocalDate;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;
import resto.utils.DateUtils;

public class SupplierPriceListHistoryUpgrade extends UpgradeScript {

    /**
     * The DDL uses SQL Server types (UNIQUEIDENTIFIER, NONCLUSTERED primary key). priceList links
     * an item to SupplierPriceList.id, but no foreign key is declared.
     */
    public static final String CREATE_PRICELIST_ITEM_TABLE_SQL =
            "CREATE TABLE SupplierPriceListItem (         " +
                    "id UNIQUEIDENTIFIER NOT NULL,                " +
                    "allowablePriceDeviation NUMERIC(19, 9) NULL, " +
                    "containerId UNIQUEIDENTIFIER NOT NULL,       " +
                    "costPrice NUMERIC(19, 9) NULL,               " +
                    "nativeProduct UNIQUEIDENTIFIER NOT NULL,     " +
                    "supplierProduct UNIQUEIDENTIFIER NULL,       " +
                    "priceList UNIQUEIDENTIFIER NULL              " +
                    "PRIMARY KEY NONCLUSTERED (id ASC))           ";

    /**
     * dateFrom and dateTo hold the validity window that createPriceLists fills in; revision is NOT
     * NULL and is inserted as 0.
     */
    public static final String CREATE_PRICELIST_TABLE_SQL =
            "CREATE TABLE SupplierPriceList (           " +
                    "id UNIQUEIDENTIFIER NOT NULL,              " +
                    "revision INT NOT NULL,                     " +
                    "lastModifyNode UNIQUEIDENTIFIER NULL,      " +
                    "dateCreated DATETIME NULL,                 " +
                    "userCreated UNIQUEIDENTIFIER NULL,         " +
                    "dateFrom DATETIME NULL,                    " +
                    "dateTo DATETIME NULL,                      " +
                    "dateModified DATETIME NULL,                " +
                    "userModified UNIQUEIDENTIFIER NULL,        " +
                    "supplier UNIQUEIDENTIFIER NOT NULL         " +
                    "PRIMARY KEY NONCLUSTERED ( id ASC ))       ";

    @Override
    public void runUpgradeScript() throws Exception {
        // Existing tables are kept and only logged, so a repeated run goes straight on to copying
        // the data.
        if (!DBUtil.tableExists(getConnection(), "SupplierPriceList")) {
            executeUpdate(CREATE_PRICELIST_TABLE_SQL);
        } else {
            log().warn.format("Table SupplierPriceList already exists");
        }

        if (!DBUtil.tableExists(getConnection(), "SupplierPriceListItem")) {
            executeUpdate(CREATE_PRICELIST_ITEM_TABLE_SQL);
        } else {
            log().warn.format("Table SupplierPriceListItem already exists");
        }

        // Runs after both CREATE statements, because the inserts below need both tables.
        copyData();
    }

    /**
     * Entities are deleted only after both insert passes finish, so a failure part way leaves the
     * SupplierInfo source data in place for a retry.
     */
    private void copyData() {
        List<XMLEntity> supplierInfoCollection = getXmlDao().loadAll("SupplierInfo");
        List<XMLEntity> toProcessCollection = new ArrayList<>();
        for (XMLEntity supplierInfo : supplierInfoCollection) {
            // Entries with a null or missing supplierProduct are not migrated or deleted. If the
            // property exists but is null, it is removed and the entity is saved without it.
            if (supplierInfo.isPropertyNull("supplierProduct")) {
                if (supplierInfo.hasProperty("supplierProduct")) {
                    supplierInfo.deleteProperty("supplierProduct");
                    getXmlDao().update(supplierInfo);
                }
                continue;
            }

            toProcessCollection.add(supplierInfo);
        }

        // Guava's index groups the entities by supplier GUID. A missing supplier value throws
        // NullPointerException here and stops the upgrade before any row is inserted.
        Multimap<Guid, XMLEntity> supplierPriceMap = Multimaps.index(toProcessCollection, supplierXml -> {
            XMLValue supplierProperty = supplierXml.getProperty("supplier");
            return Objects.requireNonNull(supplierProperty.getGuidValue());
        });
        // The price list id is computed from the supplier id's string, so each supplier gets
        // exactly one list, whatever number of SupplierInfo entries it has.
        Map<Guid, Guid> supplierToPriceListIdMap = new HashMap<>();
        for (Guid supplierId : supplierPriceMap.keySet()) {
            supplierToPriceListIdMap.put(supplierId, Guid.named(supplierId.toString()));
        }

        // Price lists are created first, because the item rows point at their ids.
        createPriceLists(supplierToPriceListIdMap);
        createPriceListItems(supplierPriceMap, supplierToPriceListIdMap);

        for (XMLEntity supplierInfo : toProcessCollection) {
            getXmlDao().delete(supplierInfo);
        }
    }

    private void createPriceListItems(Multimap<Guid, XMLEntity> supplierPriceMap, Map<Guid, Guid> supplierToPriceListIdMap) {
        // asMap gives one entry per supplier, holding all of that supplier's SupplierInfo
        // entities.
        for (Map.Entry<Guid, Collection<XMLEntity>> entry : supplierPriceMap.asMap().entrySet()) {
            Guid supplierId = entry.getKey();
            Guid priceListId = supplierToPriceListIdMap.get(supplierId);
            Collection<XMLEntity> priceXmlCollection = entry.getValue();

            // Counts the items already linked to this price list; if the query gives no row, the
            // count is taken as 0.
            Integer listCount = DBUtil.callQuery(getConnection(), "SELECT COUNT (*) FROM SupplierPriceListItem WHERE priceList = ?", rs -> {
                if (rs.next()) {
                    return rs.getInt(1);
                }
                return 0;
            }, priceListId.toString());
            // If even one item exists, the whole supplier is skipped, so a batch that was only
            // half inserted is not completed.
            boolean priceListItemsExist = Objects.requireNonNull(listCount) != 0;
            if (priceListItemsExist) {
                log().warn.format("SupplierPriceListItems for SupplierPriceList %s (supplier: %s) already exists. Skipping it..", priceListId, supplierId);
                continue;
            }

            for (XMLEntity priceXml : priceXmlCollection) {
                XMLValue nativeProductProperty = priceXml.tryGetProperty("nativeProduct");
                XMLValue supplierProductProperty = priceXml.tryGetProperty("supplierProduct");
                XMLValue containerProperty = priceXml.tryGetProperty("containerId");
                XMLValue costPriceProperty = priceXml.tryGetProperty("costPrice");
                XMLValue allowablePriceDeviationProperty = priceXml.tryGetProperty("allowablePriceDeviation");

                // Each column is null when the source property is null or missing. Otherwise the
                // value is read, and Guids are passed as strings.
                Guid nativeProductId =
                        priceXml.isPropertyNull("nativeProduct") ? null :
                        Objects.requireNonNull(nativeProductProperty).getGuidValue();
                Guid supplierProductId =
                        priceXml.isPropertyNull("supplierProduct") ? null :
                        Objects.requireNonNull(supplierProductProperty).getGuidValue();
                Guid containerId =
                        priceXml.isPropertyNull("containerId") ? null :
                        Objects.requireNonNull(containerProperty).getGuidValue();
                BigDecimal costPrice =
                        priceXml.isPropertyNull("costPrice") ? null :
                        Objects.requireNonNull(costPriceProperty).getBigDecimalValue();
                BigDecimal allowablePriceDeviation =
                        priceXml.isPropertyNull("allowablePriceDeviation") ? null :
                        Objects.requireNonNull(allowablePriceDeviationProperty).getBigDecimalValue();

                // Guid.next gives each item a fresh id, so running this without the existence
                // check would insert duplicate rows.
                new QueryBuilder(
                        "INSERT INTO SupplierPriceListItem                  " +
                                "(id                                    " +
                                ",nativeProduct                         " +
                                ",supplierProduct                       " +
                                ",containerId                           " +
                                ",costPrice                             " +
                                ",allowablePriceDeviation               " +
                                ",priceList)                     " +
                                "VALUES (?, ?, ?, ?, ?, ?, ?)      "
                        , Guid.next().toString()
                        , nativeProductId != null ? nativeProductId.toString() : null
                        , supplierProductId != null ? supplierProductId.toString() : null
                        , containerId != null ? containerId.toString() : null
                        , costPrice
                        , allowablePriceDeviation
                        , priceListId.toString())

                        .executeUpdate(getConnection());
            }
        }
    }

    /**
     * Every new list is valid from the earliest incoming invoice date to DateUtils.MAX_DATE, and
     * dateCreated and dateModified both use the same current moment.
     */
    private void createPriceLists(Map<Guid, Guid> supplierToPriceListIdMap) {
        Date minInvoiceDate = getMinInvoiceDate();
        Date maxDate = DateUtils.MAX_DATE;
        // Converted once so that all price lists created in this run share one timestamp.
        java.sql.Date currDate = new java.sql.Date(new Date().getTime());

        for (Map.Entry<Guid, Guid> entry : supplierToPriceListIdMap.entrySet()) {
            Guid supplierId = entry.getKey();
            Guid priceListId = entry.getValue();
            // Same existence check as for items, but keyed on the list id itself.
            Integer listCount = DBUtil.callQuery(getConnection(), "SELECT COUNT (*) FROM SupplierPriceList WHERE id = ?", rs -> {
                if (rs.next()) {
                    return rs.getInt(1);
                }
                return 0;
            }, priceListId.toString());
            boolean priceListExist = Objects.requireNonNull(listCount) != 0;

            if (priceListExist) {
                log().warn.format("SupplierPriceList %s (supplier: %s) already exists. Skipping it..", priceListId, supplierId);
                continue;
            }

            // java.sql.Date is used so the JDBC driver binds these values as SQL dates.
            java.sql.Date dateFrom = new java.sql.Date(minInvoiceDate.getTime());
            java.sql.Date dateTo = new java.sql.Date(maxDate.getTime());
            new QueryBuilder("INSERT INTO SupplierPriceList                                 " +
                            "(id                                                " +
                            ",lastModifyNode                                    " +
                            ",revision                                          " +
                            ",dateCreated                                       " +
                            ",userCreated                                       " +
                            ",dateFrom                                          " +
                            ",dateTo                                            " +
                            ",dateModified                                      " +
                            ",userModified                                      " +
                            ",supplier)                                   " +
                            "VALUES (?, null, 0, ?, null, ?, ?, ?, null, ?)"
                    , priceListId.toString()
                    , currDate
                    , dateFrom
                    , dateTo
                    , currDate
                    , supplierId.toString())

                    .executeUpdate(getConnection());
        }
    }

    /**
     * Gives the day of the earliest IncomingInvoice.dateIncoming, which becomes the dateFrom of
     * every created price list.
     */
    private Date getMinInvoiceDate() {
        // The current time is passed as the second argument to uniqueResult, along with the MIN
        // query.
        Date date = (Date) new QueryBuilder("SELECT MIN(dateIncoming) FROM IncomingInvoice").uniqueResult(getConnection(), new Date());
        // Going through LocalDate drops the time of day, so 14:35 on some day becomes midnight
        // that day in the default time zone.
        LocalDate localDate = new LocalDate(date.getTime());
        return localDate.toDate();
    }
}
