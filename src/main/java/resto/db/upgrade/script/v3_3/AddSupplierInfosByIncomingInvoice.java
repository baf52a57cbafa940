/*
 * Creates or refreshes SupplierInfo entities from incoming invoice history, so that each supplier,
 * product and container combination carries its most recent invoiced price as costPrice. First,
 * existing non-deleted SupplierInfo entities with supplier, nativeProduct and containerId all set
 * are indexed in a map keyed by SupplierInfoItem. The SQL query then returns one row per
 * combination, and each row either updates the matching entity or builds a new one. After a
 * successful run under replication, SupplierInfo and four related classes are marked for forced
 * replication.
 */
package resto.db.upgrade.script.v3_3;

import com.google.common.collect.Collections2;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;
import resto.utils.log4j.RestoLogger;

public class AddSupplierInfosByIncomingInvoice extends UpgradeScript {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * The innermost select joins invoices to their items after a fixed cutoff date and keeps only
     * items with no supplierProduct, a non-null supplier and a container. ROW_NUMBER sorts each
     * partition newest dateIncoming first, so rn = 1 keeps the latest price per combination.
     * Because supplierProduct is always null here, the partition groups by supplier, product and
     * container, the same three fields as the map key. The reading loop depends on the column
     * order: supplier, product name from the entity XML, product, price, container.
     */
    private static final String SELECT_SUPPLIER_INFO_FROM_INCOMING_INVOICES = "\n"+
            "SELECT grii.supplier,                                                                           " +
            "\n" +
            "       (SELECT CAST(xml AS XML).query('r/name/node()') FROM entity WHERE id = grii.product),    " +
            "\n" +
            "       grii.product,                                                                            " +
            "\n" +
            "       grii.price,                                                                              " +
            "\n" +
            "       grii.containerId                                                                         " +
            "\n" +
            "  FROM (SELECT nii.*,                                                                           " +
            "\n" +
            "               ROW_NUMBER() OVER (                                                              " +
            "\n" +
            "                 PARTITION BY nii.supplier, nii.product, nii.supplierProduct, nii.containerId   " +
            "\n" +
            "                     ORDER BY nii.dateIncoming DESC) AS rn                                      " +
            "\n" +
            "         FROM (SELECT ii.documentNumber,                                                        " +
            "\n" +
            "                      ii.id,                                                                    " +
            "\n" +
            "                      ii.supplier,                                                              " +
            "\n" +
            "                      ii.dateIncoming,                                                          " +
            "\n" +
            "                      iii.product,                                                              " +
            "\n" +
            "                      iii.supplierProduct,                                                      " +
            "\n" +
            "                      iii.containerId,                                                          " +
            "\n" +
            "                      iii.price                                                                 " +
            "\n" +
            "                 FROM IncomingInvoice ii JOIN IncomingInvoiceItem iii ON ii.id = iii.invoice_id " +
            "\n" +
            "                WHERE dateIncoming >= CONVERT(DATETIME, '01.01.2013', 104)                      " +
            "\n" +
            "                  AND iii.supplierProduct IS NULL and ii.supplier is not null                   " +
            "\n" +
            "                  AND iii.containerId IS NOT NULL) nii                                          " +
            "\n" +
            "              ) grii WHERE rn = 1                                                               " +
            "\n";

    @Override
    public void runUpgradeScript() throws Exception {
        // Both invoice tables must exist; without them the script returns at once and also skips
        // the replication marking below.
        if (!DBUtil.tableExists(getConnection(), "IncomingInvoice") ||
                !DBUtil.tableExists(getConnection(), "IncomingInvoiceItem")) {
            return;
        }

        // Get supplier info list
        List<XMLEntity> entities = getXmlDao().loadAllNotDeleted(
                "SupplierInfo");

        // Guava's filter gives a live view rather than a copy; entities missing any of the three
        // key properties are excluded before the requireNonNull calls below.
        final Collection<XMLEntity> supplierInfoList = Collections2.filter(entities,
                xmlEntity -> !xmlEntity.isPropertyNull("supplier")
                        && !xmlEntity.isPropertyNull("nativeProduct")
                        && !xmlEntity.isPropertyNull("containerId"));
        // Group by suppler info object
        Map<SupplierInfoItem, XMLEntity> supplierInfoMap = new HashMap<>();
        for (XMLEntity entity : supplierInfoList) {
            XMLValue supplier = entity.getProperty("supplier");
            XMLValue nativeProduct = entity.getProperty("nativeProduct");
            XMLValue container = entity.getProperty("containerId");

            final SupplierInfoItem infoItem = new SupplierInfoItem(
                    Objects.requireNonNull(supplier.getGuidValue()),
                    Objects.requireNonNull(nativeProduct.getGuidValue()),
                    Objects.requireNonNull(container.getGuidValue()));
            // If two entities share the same key, the later one in load order replaces the earlier
            // in the map, so only that one can be updated.
            supplierInfoMap.put(infoItem, entity);
        }

        // Update or insert supplier info
        DBUtil.prepareAndExecuteQuery(getConnection(), SELECT_SUPPLIER_INFO_FROM_INCOMING_INVOICES, resultSet -> {
            while (resultSet.next()) {
                // If any of the three key conversions yields null, the requireNonNull calls below
                // throw a NullPointerException and abort the script.
                Guid supplierId = Guid.fromByteArray(resultSet.getBytes(1));
                String productName = resultSet.getString(2);
                Guid productId = Guid.fromByteArray(resultSet.getBytes(3));
                BigDecimal price = resultSet.getBigDecimal(4);
                Guid containerId = Guid.fromByteArray(resultSet.getBytes(5));

                // The lookup relies on SupplierInfoItem equality, so a row matches an entity only
                // when supplier, product and container ids are all equal.
                XMLEntity supplierInfo = supplierInfoMap.get(new SupplierInfoItem(
                        Objects.requireNonNull(supplierId),
                        Objects.requireNonNull(productId),
                        Objects.requireNonNull(containerId)));

                // A new entity uses this one timestamp for both created and modified; an existing
                // entity gets it as modified only.
                Date creationDate = new Date();
                if (supplierInfo == null) {
                    // A new entity gets an id from Guid.next(), a null supplierProduct, the
                    // invoice price as costPrice and an allowablePriceDeviation of 10.
                    supplierInfo = XMLEntity.newEntity("SupplierInfo", Guid.next());
                    supplierInfo.setDeleted(false);
                    supplierInfo.createProperty("modified")
                            .setDateValue(creationDate);
                    supplierInfo.createProperty("created")
                            .setDateValue(creationDate);
                    supplierInfo.createProperty("supplierProduct")
                            .setGuidValue(null);
                    supplierInfo.createProperty("supplier")
                            .setGuidValue(supplierId);
                    supplierInfo.createProperty("nativeProduct")
                            .setGuidValue(productId);
                    supplierInfo.createProperty("containerId")
                            .setGuidValue(containerId);
                    supplierInfo.createProperty("costPrice")
                            .setBigDecimalValue(price);
                    supplierInfo.createProperty("allowablePriceDeviation")
                            .setBigDecimalValue(BigDecimal.valueOf(10));
                } else {
                    // On an existing entity only costPrice and modified change;
                    // allowablePriceDeviation and the other properties keep their stored values.
                    supplierInfo.getProperty("costPrice")
                            .setBigDecimalValue(price);
                    supplierInfo.getProperty("modified")
                            .setDateValue(creationDate);
                }
                // Each row is saved on its own inside the result-set loop, so a failure partway
                // through leaves the earlier rows already saved.
                getXmlDao().saveOrUpdate(supplierInfo);

                LOG.info(String.format("SupplierInfo: id = %s, supplier = %s, nativeProduct = %s (%s), containerId = %s, costPrice = %s",
                        supplierInfo.getId(), supplierId, productId, productName, containerId, price));
            }
        });

        // Under replication, the same flags are applied to SupplierInfo and to User, Product,
        // ProductGroup and MeasureUnit.
        if (isReplicatingRMS()) {
            addForcedReplicationClass("SupplierInfo", true, false);
            addForcedReplicationClass("User", true, false);
            addForcedReplicationClass("Product", true, false);
            addForcedReplicationClass("ProductGroup", true, false);
            addForcedReplicationClass("MeasureUnit", true, false);
        }
    }

    /**
     * Immutable key made of supplier, native product and container ids; equals and hashCode both
     * use all three, which lets it serve as a HashMap key.
     */
    public static class SupplierInfoItem {
        @NotNull
        private final Guid supplierId;
        @NotNull
        private final Guid nativeProductId;
        @NotNull
        private final Guid containerId;

        public SupplierInfoItem(@NotNull Guid supplierId,
                                @NotNull Guid nativeProductId,
                                @NotNull Guid containerId) {
            this.supplierId = supplierId;
            this.nativeProductId = nativeProductId;
            this.containerId = containerId;
        }

        @NotNull
        public Guid getSupplierId() {
            return supplierId;
        }

        @NotNull
        public Guid getNativeProductId() {
            return nativeProductId;
        }

        @NotNull
        public Guid getContainerId() {
            return containerId;
        }

        @Override
        public int hashCode() {
            // Combines the three id hashes with the usual factor 31; it stays consistent with
            // equals because both use exactly the same fields.
            int result = supplierId.hashCode();
            result = 31 * result + nativeProductId.hashCode();
            result = 31 * result + containerId.hashCode();
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            // Exact class comparison, so an instance of a subclass never equals a
            // SupplierInfoItem.
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            SupplierInfoItem other = (SupplierInfoItem) obj;
            if (!supplierId.equals(other.supplierId)) {
                return false;
            }
            if (!nativeProductId.equals(other.nativeProductId)) {
                return false;
            }
            if (!containerId.equals(other.containerId)) {
                return false;
            }
            return true;
        }
    }
}
