/*
 * Turns the KUTMapping singleton into rows of the MappingElement table, creating that table if it
 * is absent, and then deletes the singleton. It reads the payment type map and the
 * string-id-to-local-id map, and adds one row for every non-deleted Product, ProductGroup,
 * ProductCategory and RemovalType. Every inserted row gets a new Guid, the same transaction
 * revision and the CoffeHouse transfer type. If there is no KUTMapping the script does nothing.
 * Because the entity is deleted only at the end, a failure partway through leaves it in place.
 */
package resto.db.upgrade.script.v2_0;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.utils.log4j.RestoLogger;

public class RemoveKUTMapping extends UpgradeScript {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * The parameters are given in this order: new row id, revision, element type, external id,
     * native id, transfer type. Each QueryBuilder call below passes its values in that same order.
     */
    private static final String INSERT_QUERY = "INSERT INTO MappingElement (id, revision, elementType, externalElementId, " +
                                                    "nativeElementId ,transferType) VALUES(?, ?, ?, ?, ?, ?)";

    private final static String COFFE_HOUSE_TRANSFER_TYPE = "CoffeHouse";
    private static final String TABLE_CREATION_SCRIPT = "CREATE TABLE [MappingElement] (\n" +
            "[id] [uniqueidentifier] NOT NULL,\n" +
            "[lastModifyNode] [uniqueidentifier] NULL,\n" +
            "[revision] [int] NOT NULL,\n" +
            "[conception] [uniqueidentifier] NULL,\n" +
            "[elementType] [nvarchar](255) NOT NULL,\n" +
            "[externalElementId] [nvarchar](255) NOT NULL,\n" +
            "[nativeElementId] [uniqueidentifier] NOT NULL,\n" +
            "[transferType] [nvarchar](255) NOT NULL,\n" +
            "PRIMARY KEY NONCLUSTERED ([id]))";

    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();
        final XMLEntity kutMapping = dao.tryLoadSingleton("KUTMapping");
        if (kutMapping == null) {
            return;
        }
        LOG.info("Find KUTMapping, process...");
        final Connection conn = getConnection();
        // One revision is taken once and shared by every row this run inserts.
        int revision = dao.getTransactionRevision();

        if (!DBUtil.tableExists(conn, "MappingElement")) {
            DBUtil.execute(conn, TABLE_CREATION_SCRIPT);
        }

        XMLValue paymentTypes = kutMapping.getProperty("paymentTypes");

        // Each map key is an int external id and each value is the Guid of the payment type,
        // stored with the element type PaymentType.
        for (Map.Entry<XMLValue, XMLValue> payment : paymentTypes.getMapValue().entrySet()) {
            int paymentKey = payment.getKey().getIntValue();
            Guid paymentGuid = payment.getValue().getGuidValue();
            LOG.info("Add mapping for payment " + paymentKey + ", " + paymentGuid);
            new QueryBuilder(INSERT_QUERY,
                    Guid.next(), revision, "PaymentType", paymentKey, paymentGuid, COFFE_HOUSE_TRANSFER_TYPE)
                    .execute(getConnection());
        }

        XMLValue stringIdToLocalIds = kutMapping.getProperty("stringIdToLocalId");
        for (Map.Entry<XMLValue, XMLValue> stringIdToLocalId : stringIdToLocalIds.getMapValue().entrySet()) {
            int localId = stringIdToLocalId.getValue().getIntValue();
            XMLValue stringIdValue = stringIdToLocalId.getKey();
            List<XMLValue> stringIdArray = stringIdValue.getCollectionValue();
            // The key must be a two-element collection of [full class name, string id]. Any other
            // size is logged and that entry is skipped.
            if (stringIdArray.size() != 2) {
                LOG.error.format("Too many fields in type KUTStringEntityKey: %d, localId=%d", stringIdArray.size(), localId);
                continue;
            }
            String fullClsName = stringIdArray.get(0).getStringValue();
            String stringId = stringIdArray.get(1).getStringValue();
            if (LOG.isDebugEnabled()) {
                LOG.debug("find fullClsName=" + fullClsName + ", stringId=" + stringId + ", localId=" + localId);
            }
            // Keeps only the part after the last dot, so "a.b.Product" becomes "Product". A name
            // with no dot, or whose only dot is at index 0, is kept whole.
            int lastIndex = fullClsName.lastIndexOf('.');
            String clsName = fullClsName;
            if (lastIndex > 0) {
                clsName = fullClsName.substring(lastIndex + 1);
            }

            // These four class names get no row from this map. PaymentType rows come from the
            // paymentTypes loop above.
            if (clsName.equals("User") || clsName.equals("DepartmentEntity") || clsName.equals("DiscountCard")
                    || clsName.equals("PaymentType")) {
                continue;
            }
            // Finds the entity by text match on its xml, for example a localId of 42 gives
            // "%<localId>42</localId>%". Because the closing tag is part of the pattern, it does
            // not match 420.
            List<Object[]> rows = DBUtil.executeQuery(getConnection(),
                    "select id from entity where type=? and xml like ?", clsName, "%<localId>" + localId + "</localId>%");
            // No match, or more than one match, is logged and the entry is skipped rather than
            // picking a row.
            if (rows.size() != 1) {
                LOG.error.format("failed find %s with localId=%d", clsName, localId);
                continue;
            }
            // The id column comes back as a string and is parsed into a Guid.
            Guid id = Guid.parseUUID((String) rows.get(0)[0]);

            LOG.info("Add " + clsName + " with key=" + stringId + ", id=" + id);
            new QueryBuilder(INSERT_QUERY,
                    Guid.next(), revision, clsName, stringId, id, COFFE_HOUSE_TRANSFER_TYPE)
                    .execute(getConnection());
        }

        addMappingForClass("Product", revision);
        addMappingForClass("ProductGroup", revision);
        addMappingForClass("ProductCategory", revision);
        addMappingForClass("RemovalType", revision);
        // Runs only after every insert has succeeded, so KUTMapping is removed last.
        DBUtil.execute(conn, "DELETE FROM entity WHERE type='KUTMapping'");
        LOG.info("RemoveKUTMapping finished");
    }

    private void addMappingForClass(@NotNull String className, int revision) {
        LOG.info("addMappingForClass: " + className);
        // The className is formatted straight into the SQL. The first /r/localId of each entity's
        // xml is read as an int through a SQL Server xml cast, and becomes the external id after
        // String.valueOf.
        List<Object[]> rows = DBUtil.executeQuery(getConnection(),
                String.format("select id, CAST(xml AS xml ).value('(/r/localId)[1]', 'int') AS LocalId from entity where type='%s' AND (deleted = 0)", className));
        for (Object[] row : rows) {
            Guid id = Guid.parseUUID((String) row[0]);
            String localId = String.valueOf(row[1]);
            LOG.info("Add " + className + " with key=" + localId + ", id=" + id);
            new QueryBuilder(INSERT_QUERY,
                    Guid.next(), revision, className, localId, id, COFFE_HOUSE_TRANSFER_TYPE)
                    .execute(getConnection());
        }
    }

}
