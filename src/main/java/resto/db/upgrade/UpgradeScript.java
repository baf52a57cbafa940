/*
 * Base class for database upgrade scripts. A subclass implements runUpgradeScript, and every
 * database or XML-entity helper reaches its connection and DAO through a context that setContext
 * must supply first. The helpers run logged SQL, look up configuration entities such as the server
 * instance, current node, department ancestry, admin role, cash payment type and discount types,
 * and queue scheduled tasks. On replicating RMS installs they also record classes for forced
 * replication. The class answers CommittingBatchPropertyProvider by reading AcceleratedUpgrade
 * annotations on the concrete subclass.
 */
package resto.db.upgrade;

import com.google.common.base.Function;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.NotThreadSafe;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.QueryBuilder;
import resto.db.splitters.CommittingBatchPropertyProvider;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.db.upgrade.properties.RestoUpgradeProperties;
import resto.utils.DateUtils;
import resto.utils.Exceptions;
import resto.utils.Functions;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

@NotThreadSafe
public abstract class UpgradeScript implements CommittingBatchPropertyProvider {
    /**
     * Shared logger used by executeUpdate; log() gives a logger named after the concrete subclass
     * instead.
     */
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /** A ResultSet callback for QueryBuilder.executeQuery, in scope for every script. */
    protected interface DbCursorProc extends QueryBuilder.DbCursorProc {
    }

    /**
     * Identifies the script: it becomes the reason text in ForcedReplicationClass rows and the key
     * for upgrade options in shouldCommitEachBatch.
     */
    @NotNull
    private final String id;
    /**
     * Stays null until setContext is called, so every helper that needs the connection or DAO
     * fails through getContext while it is unset.
     */
    private @Nullable UpgradeScriptContext context;

    protected UpgradeScript(@NotNull String id) {
        super();
        this.id = id;
    }

    /**
     * The id defaults to the subclass's simple name, e.g. a subclass AddFooColumn gets the id
     * "AddFooColumn".
     */
    protected UpgradeScript() {
        super();
        this.id = getClass().getSimpleName();
    }

    @NonNls
    @NotNull
    public String getId() {
        return id;
    }

    @NotNull
    public UpgradeScriptContext getContext() {
        if (context == null) {
            // Failing here makes a missing setContext show up at the first database access.
            throw Exceptions.illegalState("Context is not set");
        }
        return context;
    }

    /**
     * Passing null clears the context, after which getContext throws again.
     */
    public void setContext(@Nullable UpgradeScriptContext context) {
        this.context = context;
    }


    public Connection getConnection() {
        return getContext().getConnection();
    }


    public abstract void runUpgradeScript() throws Exception;


    protected RestoLogger log() {
        return RestoLogger.getLogger(getClass());
    }

    /**
     * Wraps raw SQL so it goes through the same logging as a prepared QueryBuilder.
     */
    protected int executeUpdate(@NonNls @Language("SQL") String query) {
        return executeUpdate(new QueryBuilder(query));
    }

    protected int executeUpdate(QueryBuilder query) {
        // The query is logged before execution, so a failing statement still appears in the log.
        LOG.info.format("Execute update:%n%s", query);
        int updatedRows = query.executeUpdate(getConnection());
        // The row count is logged only when the trimmed text starts with "update", e.g. "  UPDATE
        // t SET x=1" logs it but INSERT or DELETE do not; Locale.ROOT keeps lowercasing
        // independent of the JVM locale.
        if (LOG.isInfoEnabled() && query.getQuery().trim().toLowerCase(Locale.ROOT).startsWith("update")) {
            LOG.info.format("Updated rows: %d", updatedRows);
        }
        return updatedRows;
    }

    /**
     * Renames each property whose old name is present to its new name, leaving absent keys alone,
     * and reports whether anything changed.
     */
    protected boolean tryRenameProperties(@NotNull XMLEntity parentEntity, @NotNull XMLValue xmlValue, @NotNull Map<String, String> oldToNewPropertyMapping) {
        boolean nameChanged = false;
        for (Map.Entry<String, String> oldToNewPropertyEntry : oldToNewPropertyMapping.entrySet()) {
            if (xmlValue.hasProperty(oldToNewPropertyEntry.getKey())) {
                xmlValue.getProperty(oldToNewPropertyEntry.getKey()).getElement().setName(oldToNewPropertyEntry.getValue());
                nameChanged = true;
            }
        }

        if (nameChanged) {
            // The parent entity is saved once after all renames rather than once per property;
            // with no match nothing is written.
            getXmlDao().update(parentEntity);
        }

        return nameChanged;
    }

    @NotNull
    protected XMLEntityDao getXmlDao() {
        return getContext().getXmlDao();
    }

    @Override
    public String toString() {
        return getId();
    }

    /**
     * Chain edition is never replicating; otherwise true only when a ServerInstance singleton
     * exists and its chainNode property is not null.
     */
    protected boolean isReplicatingRMS() {
        if (isChain()) {
            return false;
        } else {
            final XMLEntityDao dao = getXmlDao();
            final XMLEntity serverInstance = dao.tryLoadSingleton("ServerInstance");
            return serverInstance != null && !serverInstance.isPropertyNull("chainNode");
        }
    }

    protected boolean isChainOrStandaloneRMS() {
        return !isReplicatingRMS();
    }

    protected boolean isChain() {
        // Exact comparison with "chain" as the literal's receiver, so a null edition simply counts
        // as not chain.
        return "chain".equals(getContext().getEdition());
    }

    /**
     * Returns null on chain edition, or when the current node or its rmsDepartment property is
     * absent.
     */
    @Nullable
    protected Guid getCurrentRmsDepartmentId() {
        if (isChain()) {
            return null;
        } else {
            final XMLEntity currentNode = getCurrentNode();
            final XMLValue rmsDepartmentProperty = currentNode != null
                    ? currentNode.tryGetProperty("rmsDepartment")
                    : null;
            return rmsDepartmentProperty != null ? rmsDepartmentProperty.getGuidValue() : null;
        }
    }

    /**
     * Follows the ServerInstance singleton's currentNode guid to the node entity, returning null
     * if any step is missing.
     */
    @Nullable
    protected XMLEntity getCurrentNode() {
        final XMLEntityDao dao = getXmlDao();
        final XMLEntity serverInstance = dao.tryLoadSingleton("ServerInstance");
        final XMLValue currentNodeProperty = serverInstance != null
                ? serverInstance.tryGetProperty("currentNode")
                : null;
        final Guid currentNodeId = currentNodeProperty != null ? currentNodeProperty.getGuidValue() : null;
        return currentNodeId == null ? null : dao.tryLoad(currentNodeId);
    }

    @Nullable
    protected XMLEntity getCurrentRmsCorporatedEntity(@NotNull String concreteClassName) {
        // Starts at the current RMS department, so on chain edition the null id makes this return
        // null.
        return getParentOfType(getCurrentRmsDepartmentId(), concreteClassName);
    }

    /**
     * Walks up the parent links starting with the given entity itself, returning the first whose
     * concrete class name equals the requested one exactly, or null when the chain ends or the
     * start id is null.
     */
    @Nullable
    protected XMLEntity getParentOfType(@Nullable Guid corporatedEntityId, @NotNull String concreteClassName) {
        Guid parentId = corporatedEntityId;
        while (parentId != null) {
            final XMLEntity entity = getXmlDao().load(parentId);
            if (entity.getConcreteClassName().equals(concreteClassName)) {
                return entity;
            }
            final XMLValue parentProperty = entity.tryGetProperty("parent");
            parentId = parentProperty == null ? null : parentProperty.getGuidValue();
        }
        return null;
    }

    /**
     * Exactly one role must have code "ADM" and a non-null true administrator flag; finding none
     * or several throws, listing the ids found.
     */
    @NotNull
    protected Guid getAdminRoleId() {
        List<Guid> adminRolesId = new LinkedList<Guid>();
        List<XMLEntity> xmlRoles = getXmlDao().loadAll("Role");
        for (XMLEntity role : xmlRoles) {
            XMLValue code = role.tryGetProperty("code");
            XMLValue isAdmin = role.tryGetProperty("administrator");
            if ((code != null) && (code.getStringValue() != null) && ("ADM".equals(code.getStringValue()))
                    && (isAdmin != null) && (!isAdmin.isNull()) && (isAdmin.getBooleanValue())) {
                adminRolesId.add(role.getId());
            }
        }
        if (adminRolesId.size() != 1) {
            throw new RuntimeException(String.format(
                    "Exception while searching for role with code=ADM: was found %d roles: %s",
                    adminRolesId.size(), adminRolesId
            ));
        }
        return adminRolesId.get(0);
    }

    /**
     * Prefers the predefined cash payment type when it exists; otherwise picks the
     * earliest-created non-deleted CashPaymentType, or null if there are none.
     */
    @Nullable
    protected Guid getCashPaymentTypeId() {
        XMLEntity cashPaymentType = getXmlDao().tryLoad("CashPaymentType",
                PredefinedGuids.PAYMENT_TYPE_CASH.getId());
        if (cashPaymentType != null) {
            return PredefinedGuids.PAYMENT_TYPE_CASH.getId();
        }
        // Entities with a null created property get MAX_DATE and so sort last; nullsLast also
        // places a null date value last.
        Comparator<Date> dateComparator = Comparator.nullsLast(Comparator.<Date>naturalOrder());
        java.util.function.Function<XMLEntity, Date> createdDate = p -> p.isPropertyNull("created") ?
                DateUtils.MAX_DATE :
                p.getProperty("created").getDateValue();

        List<XMLEntity> paymentTypes =
                getXmlDao().loadAllNotDeleted("CashPaymentType")
                        .stream()
                        .sorted(Comparator.comparing(createdDate, dateComparator))
                        .collect(Collectors.toList());
        return paymentTypes.isEmpty() ? null : paymentTypes.get(0).getId();
    }

    /**
     * Collects discount types that act as surcharges: the discount flag is explicitly false, or it
     * is absent or true and the percent is negative. E.g. discount=true, percent=-10 is included;
     * discount=false, percent=5 is included; both absent is not.
     */
    protected @NotNull Set<Guid> loadIncreaseIds() {
        Set<Guid> increaseIds = Sets.newHashSet();
        List<XMLEntity> discountTypes = loadDiscountTypes(getXmlDao());
        for (XMLEntity discountType : discountTypes) {
            Guid discountId = discountType.getId();
            Boolean discount = discountType.tryGetPropertyValue("discount",
                    value -> value.getBooleanValue());
            if (discount != null && !discount) {
                increaseIds.add(discountId);
            } else {
                BigDecimal percent = discountType.tryGetPropertyValue("percent",
                        value -> value.getBigDecimalValue());
                if (percent != null && (percent.signum() == -1)) {
                    increaseIds.add(discountId);
                }
            }
        }
        return increaseIds;
    }

    /**
     * Loads all four concrete discount-type classes in one DAO call.
     */
    protected @NotNull List<XMLEntity> loadDiscountTypes(XMLEntityDao dao) {
        List<String> discountTypeNames = Arrays.asList(
                "DiscountCardType",
                "FlyerDiscountType",
                "LuckyTicketDiscountType",
                "ServiceFeeDiscountType"
        );
        return dao.loadAll(discountTypeNames);
    }

    /**
     * Default registration with neither onlyNew nor onlyUpdate restriction.
     */
    protected void addForcedReplicationClass(@NonNls String cls) throws SQLException {
        addForcedReplicationClass(cls, false, false);
    }

    /**
     * Does nothing unless this is a replicating RMS. A new class gets a revision-0 row; an
     * existing one gets this script's id appended to its reason, capped at 255 characters, and its
     * flags narrowed so a restriction stays only if every caller asked for it.
     */
    protected void addForcedReplicationClass(@NonNls String cls, boolean onlyNew, boolean onlyUpdate) throws SQLException {
        if (onlyNew && onlyUpdate) {
            // The two restrictions are mutually exclusive, so requesting both is rejected before
            // any SQL runs.
            throw new IllegalArgumentException("OnlyNew and onlyUpdate cannot be set at the same time");
        }
        if (isReplicatingRMS()) {
            // Only rows with revision 0 or lower count as already added here.
            if (!isForcedReplicationClassAdded(cls, 0)) {
                new QueryBuilder(
                        "INSERT INTO ForcedReplicationClass                              \n" +
                                "         (id, revision, className, reason, onlyNew, onlyUpdate) \n" +
                                "VALUES   (?, 0, ?, ?, ?, ?)                                     \n",
                        DBUtil.isPostgreSQL(getConnection()) ? Guid.next().toUUID() : Guid.next().toString(),
                        cls,
                        getId(),
                        onlyNew,
                        onlyUpdate
                ).execute(getConnection());
            } else if (DBUtil.isPostgreSQL(getConnection())) {
                // CAST(? AS text) gives CONCAT a known parameter type; AND narrows the flags, e.g.
                // stored onlyNew=true with a new false yields false.
                new QueryBuilder(
                        "UPDATE ForcedReplicationClass                              \n" +
                                "   SET reason = LEFT(CONCAT(reason, ' ', CAST(? AS text)), 255)\n" +
                                "     , onlyNew = onlyNew AND ?                             \n" +
                                "     , onlyUpdate = onlyUpdate AND ?                       \n" +
                                " WHERE className = ?                                       \n",
                        getId(), onlyNew, onlyUpdate, cls
                ).execute(getConnection());
            } else {
                // This dialect concatenates with + and stores the flags as 0/1 numbers, so
                // multiplying acts as AND: stored 1 times a new 0 gives 0.
                new QueryBuilder(
                        "UPDATE ForcedReplicationClass                              \n" +
                                "   SET reason = LEFT(reason + ' ' + ?, 255)                \n" +
                                "     , onlyNew = onlyNew * ?                               \n" +
                                "     , onlyUpdate = onlyUpdate * ?                         \n" +
                                " WHERE className = ?                                       \n",
                        getId(), onlyNew ? 1 : 0, onlyUpdate ? 1 : 0, cls
                ).execute(getConnection());
            }
        }
    }

    /**
     * Registers the user- and organisation-related classes for forced replication, each through
     * the same replicating-RMS check.
     */
    protected void addForcedReplicationUserDependencies() throws SQLException {
        addForcedReplicationClass("CashFlowCategory");
        addForcedReplicationClass("ClientPriceCategory");
        addForcedReplicationClass("Conception");
        addForcedReplicationClass("CookingPlaceType");
        addForcedReplicationClass("Department");
        addForcedReplicationClass("CentralOffice");
        addForcedReplicationClass("CentralStore");
        addForcedReplicationClass("Corporation");
        addForcedReplicationClass("JurPerson");
        addForcedReplicationClass("OrgDevelopment");
        addForcedReplicationClass("SalePoint");
        addForcedReplicationClass("Manufacture");
        addForcedReplicationClass("Role");
        addForcedReplicationClass("Account");
    }

    protected void addForcedReplicationProductDependencies() throws SQLException {
        addForcedReplicationClass("ProductGroup");
        addForcedReplicationClass("AllergenGroup");
        addForcedReplicationClass("MeasureUnit");
        addForcedReplicationClass("ProductScale");
        addForcedReplicationClass("ProductSize");
        addForcedReplicationClass("ProductTagGroup");
        addForcedReplicationClass("ProductTag");
        addForcedReplicationClass("CookingType");
        addForcedReplicationClass("User");
        // Product dependencies include the user dependency set as well.
        addForcedReplicationUserDependencies();
        addForcedReplicationClass("ProductItemCategory");
        addForcedReplicationClass("Store");
        addForcedReplicationClass("SourceNature");
    }

    /**
     * Counts rows for the class whose revision does not exceed the given value; any nonzero count
     * means added.
     */
    protected boolean isForcedReplicationClassAdded(@NonNls String cls, int revision) throws SQLException {
        Number val = (Number) new QueryBuilder(
                "SELECT COUNT(*) FROM ForcedReplicationClass WHERE className = ? AND revision <= ?",
                cls, revision
        ).uniqueResult(getConnection(), 0);
        // The count comes back as a generic Number because its concrete type depends on the
        // driver.
        return val.longValue() != 0L;
    }

    /**
     * Creates ScheduledTaskEntity or brings its columns in line, using dialect-specific type names
     * from DBUtil for guids, dates and strings.
     */
    protected void initScheduledTaskTable() {
        String guidType = DBUtil.getGuidTypeName(getConnection());
        String dateTimeType = DBUtil.getDateTimeTypeName(getConnection());
        String stringType = DBUtil.getCharTypeName(getConnection());
        String stringType32 = DBUtil.getCharTypeName(getConnection(), 32);
        String textType = DBUtil.getTextTypeName(getConnection());
        DBUtil.createOrAlterTable(getConnection(), "ScheduledTaskEntity", new Pair[] {
                Pair.create("id", guidType + " not null primary key"),
                Pair.create("dtype", stringType32 + " not null"),
                Pair.create("lastModifyNode", guidType),
                Pair.create("revision", "int not null"),
                Pair.create("department", guidType),
                Pair.create("period", "int"),
                Pair.create("plannedDate", dateTimeType),
                Pair.create("cronExpression", stringType),
                Pair.create("periodClosingDate", dateTimeType),
                Pair.create("sqlExpression", stringType),
                Pair.create("documentIds", textType)
        });
    }

    protected void addImmediateScheduledTask(String taskName) {
        // Ensures the table and columns exist before inserting, so callers need no separate setup
        // step.
        initScheduledTaskTable();
        // The task's dtype is the given name, period 0 and planned time now, stamped with the
        // DAO's current transaction revision.
        new QueryBuilder(
                "INSERT INTO ScheduledTaskEntity (dtype, id, revision, period, plannedDate) " +
                        "VALUES (?, ?, ?, 0, CURRENT_TIMESTAMP)",
                taskName, Guid.next(), getXmlDao().getTransactionRevision()
        ).executeUpdate(getConnection());
    }

    /**
     * Converts XMLValue keys and values to their text for decodeMap.
     */
    private static final Function<XMLValue, String> XML_VALUE_TO_STRING_FUNCTION =
            value -> value.getText();

    private static final Function<String, XMLValue> STRING_TO_XML_VALUE_FUNCTION =
            value -> toXmlValue(value);

    /**
     * Wraps text as the inner XML of an element named "r".
     */
    private static XMLValue toXmlValue(String text) {
        return XMLValue.fromInnerXml(text, "r");
    }

    /**
     * Copies the transformed view into a new HashMap, so the result is a standalone mutable map.
     */
    protected static @NotNull Map<String, String> decodeMap(@NotNull Map<XMLValue, XMLValue> valueMap) {
        return Maps.newHashMap(
                Maps.transformValues(
                        Functions.transformKeys(valueMap, XML_VALUE_TO_STRING_FUNCTION), XML_VALUE_TO_STRING_FUNCTION
                )
        );
    }

    /**
     * Returns Guava's lazy transformValues view, which rebuilds each XMLValue every time a value
     * is read rather than copying.
     */
    protected static @NotNull Map<XMLValue, XMLValue> encodeMap(@NotNull Map<String, String> stringMap) {
        return Maps.transformValues(
                Functions.transformKeys(stringMap, STRING_TO_XML_VALUE_FUNCTION), STRING_TO_XML_VALUE_FUNCTION
        );
    }

    /**
     * Same transaction revision that addImmediateScheduledTask stamps on new rows.
     */
    protected int getRevisionForModifications() {
        return getContext().getXmlDao().getTransactionRevision();
    }

    @Override
    public boolean shouldCommitEachBatch(@NotNull final String tableName) {
        return Arrays.stream(getClass().getAnnotationsByType(AcceleratedUpgrade.class))
                .filter(annotation -> tableName.equalsIgnoreCase(annotation.table()))
                .filter(annotation -> !annotation.columnsUpdater())
                .findFirst()
                .map(annotation -> !RestoServiceLocator.get(RestoUpgradeProperties.class)
                        .getUpgradeOptions(
                                getId(),
                                annotation.table(),
                                DBUtil.isPostgreSQL(getConnection()),
                                false)
                        .isSingleTransaction())
                .orElse(false);
    }
}
