/*
 * Moves each employee's fixed receipts percentage out of the PaymentStrategy table into generated
 * IncentiveProgram entities, then removes the old percentage data. On chain or standalone
 * installations it reads each employee's latest nonzero percentage and groups employees and their
 * main roles by that value. For each distinct value it gathers the departments those employees are
 * assigned to and saves one active incentive program that pays the value as a fixed compensation.
 * The receiptsPercent property is then stripped from every Role entity and the receiptsPercent
 * column is dropped from PaymentStrategy, which happens on every installation type.
 */
package resto.db.upgrade.script.v3_2;

import com.google.common.base.Predicates;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;

import resto.RestoException;
import resto.db.DBUtil;
import resto.db.EntityRecord;
import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class IncentiveProgramUpgrade extends UpgradeScript {

    public static final String PAYMENT_STRATEGY_TABLE = "PaymentStrategy";
    public static final String RECEIPTS_PERCENT_COLUMN = "receiptsPercent";
    public static final String EMPLOYEE_COLUMN = "employee";
    public static final String ROLE_COLUMN = "role_id";

    /**
     * Returns one row per non-deleted employee: rows are numbered by dateFrom within each
     * employee, and keeping only rn = cnt selects the strategy with the latest dateFrom. The main
     * role comes from the employee's XML, and rows whose latest percentage is zero are excluded.
     */
    public static final String LAST_EMPLOYEE_PERCENT_QUERY =
            "SELECT a.employee, " +
            "        a.role_id, " +
            "       a.receiptsPercent " +
            "  FROM (SELECT ps.datefrom, " +
            "               ps.employee, " +
            "               roles.id role_id, " +
            "               ps.receiptsPercent, " +
            "               COUNT(*) OVER (PARTITION BY employee) cnt, " +
            "               ROW_NUMBER() OVER (PARTITION BY employee ORDER BY dateFrom) rn " +
            "          FROM paymentstrategy ps, " +
            "               entity emp, " +
            "               entity roles " +
            "         WHERE emp.id = ps.employee " +
            "           AND CAST(emp.xml AS XML).value('(/r/deleted)[1]', 'varchar(max)') = 'false' " +
            "           AND CAST(roles.id AS VARCHAR(MAX)) = CAST(emp.xml AS XML).value('(/r/mainRole)[1]', 'varchar(max)') " +
            ") a " +
            " WHERE a.cnt = a.rn " +
            "   AND a.receiptsPercent != 0";


    @Override
    public void runUpgradeScript() throws Exception {
        ResultSet rs = null;
        try {
            Connection connection = getConnection();
            XMLEntityDao xmlDao = getXmlDao();
            // Only this branch creates programs; role cleanup and the column drop below run
            // regardless of this check.
            if (isChainOrStandaloneRMS()) {
                PreparedStatement preparedStatement = connection.prepareStatement(LAST_EMPLOYEE_PERCENT_QUERY);
                Multimap<BigDecimal, Guid> percentToUsers = ArrayListMultimap.create();
                Multimap<BigDecimal, Guid> percentToRoles = ArrayListMultimap.create();
                rs = preparedStatement.executeQuery();
                while (rs.next()) {
                    // BigDecimal.valueOf(double) goes through Double.toString, so 10 becomes 10.0
                    // and 7.5 stays 7.5. Every key is built the same way, so employees with equal
                    // percentages land under the same key.
                    BigDecimal percent = BigDecimal.valueOf(rs.getDouble(RECEIPTS_PERCENT_COLUMN));
                    if (BigDecimal.ZERO.compareTo(percent) != 0) {
                        String employeeId = rs.getString(EMPLOYEE_COLUMN);
                        Guid userGuid = Guid.parseUUID(employeeId);
                        percentToUsers.put(percent, userGuid);
                        String roleId = rs.getString(ROLE_COLUMN);
                        // Employees are still grouped by percentage even when no role id is read;
                        // only the role list skips the entry.
                        if (roleId != null) {
                            percentToRoles.put(percent, Guid.parseUUID(roleId));
                        }
                    }
                }
                List<XMLEntity> allDepartments = xmlDao.loadAll("Department");
                // Maps.uniqueIndex throws if two entities share an id. Its key set also serves as
                // the list of existing department ids used to filter assignments below.
                Map<Guid, XMLEntity> allDepartmentMap = Maps.uniqueIndex(allDepartments, XMLEntity::getId);
                List<XMLEntity> allUsers = xmlDao.loadAll("User");
                ImmutableMap<Guid, XMLEntity> userMap = Maps.uniqueIndex(allUsers, XMLEntity::getId);
                for (BigDecimal fixedPercent : percentToUsers.keySet()) {
                    Collection<Guid> userIds = percentToUsers.get(fixedPercent);
                    Set<Guid> percentDepartmentSet = new HashSet<>();
                    for (Guid userId : userIds) {
                        XMLValue assignedDepartments = userMap.get(userId).getProperty("assignedToDepartments");
                        // An employee with no department assignment counts as working in all
                        // departments. Since the set then already holds every department, the
                        // remaining employees for this percentage are not examined.
                        if (assignedDepartments.isNull()) {
                            percentDepartmentSet.addAll(allDepartmentMap.keySet());
                            break;
                        }
                        List<XMLValue> assignedDepList = assignedDepartments.getCollectionValue();
                        // Assigned ids that are not among the loaded departments are dropped. The
                        // filtered view is lazy and is copied into the set by addAll.
                        Collection<Guid> assignedDepIds = Collections2.filter(
                                Collections2.transform(assignedDepList, XMLValue::getGuidValue), Predicates.in(allDepartmentMap.keySet()));
                        percentDepartmentSet.addAll(assignedDepIds);
                    }
                    Collection<Guid> roleIds = percentToRoles.get(fixedPercent);
                    // Creates one program per distinct percentage, so every employee who shares a
                    // percentage also shares a program.
                    EntityRecord incentiveRecord = createIncentiveProgram(fixedPercent, userIds, roleIds, percentDepartmentSet, new Date());
                    xmlDao.save(XMLEntity.fromRecord(incentiveRecord));
                }
            }
            // Loads every role, strips the old property where present and writes the whole list
            // back.
            List<XMLEntity> roles = xmlDao.loadAll("Role");
            for (XMLEntity role : roles) {
                if (role.containsProperty("receiptsPercent")) {
                    role.deleteProperty("receiptsPercent");
                }
            }
            xmlDao.updateAll(roles);

            // Dropped only after the query above has read the column, since the column holds the
            // source data.
            DBUtil.dropColumn(connection, PAYMENT_STRATEGY_TABLE, RECEIPTS_PERCENT_COLUMN);
        } catch (SQLException e) {
            // SQL failures are rethrown as the application's exception type; the result set is
            // still closed in finally.
            throw RestoException.rethrow(e);
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
    }

    /**
     * Builds an unsaved IncentiveProgram record: an order-level, whole-menu program that pays the
     * given percentage as a fixed value to the listed employees, roles and departments.
     */
    private static EntityRecord createIncentiveProgram(BigDecimal percent, Collection<Guid> employees, Collection<Guid> roles, Collection<Guid> departments, Date currDate) {
        final Guid programId = Guid.next();
        XMLEntity xmlEntity = XMLEntity.newEntity("IncentiveProgram", programId);
        xmlEntity.createProperty("created").setDateValue(currDate);
        // LocalDate drops the time of day, so a program created at 15:30 on the 10th becomes
        // available from midnight on the 11th; a null availableTo leaves the end open.
        xmlEntity.createProperty("availableFrom").setDateValue(new LocalDate(currDate).plusDays(1).toDate());
        xmlEntity.createProperty("availableTo").setDateValue(null);
        // Name and comment both show the value, for example "7.5 %".
        xmlEntity.createProperty("name").setStringValue(percent.toString() + " %");
        xmlEntity.createProperty("comment").setStringValue(percent.toString() + " %");
        xmlEntity.createProperty("active").setBooleanValue(true);
        Collection<XMLValue> employeeIds =
                Collections2.transform(toStringList(employees), XMLValue.FUNCTION_TO_COLLECTION_ITEM);
        xmlEntity.createProperty("employees").setCollectionValue(employeeIds);
        XMLValue searchInfo = xmlEntity.createProperty("searchInfo");
        searchInfo.createProperty("searchType").setStringValue("ALL_MENU");
        searchInfo.createProperty("elements").setCollectionValue(Collections.emptyList());
        xmlEntity.createProperty("incentiveType").setStringValue("ORDER");
        xmlEntity.createProperty("cookingPlace").setGuidValue(null);
        xmlEntity.createProperty("calculationType").setStringValue("PERCENT");
        xmlEntity.createProperty("compensationType").setStringValue("FIXED_PAYMENT");
        // The percentage is stored as the fixed compensation value, with calculationType PERCENT.
        xmlEntity.createProperty("fixedCompensationValue").setBigDecimalValue(percent);
        xmlEntity.createProperty("revenueCalculationType").setStringValue(null);
        xmlEntity.createProperty("revenuePayOnce").setBooleanValue(false);
        xmlEntity.createProperty("revenueStartDate").setDateValue(null);
        xmlEntity.createProperty("revenueEndDate").setDateValue(null);
        // Revenue and quantity settings are left empty or false because compensation is fixed.
        xmlEntity.createProperty("revenueCompensationMap").setCollectionValue(Collections.emptyList());
        xmlEntity.createProperty("quantityPayOnce").setBooleanValue(false);
        xmlEntity.createProperty("quantityCompensationMap").setCollectionValue(Collections.emptyList());
        xmlEntity.createProperty("departments").setCollectionValue(
                Collections2.transform(toStringList(departments), XMLValue.FUNCTION_TO_COLLECTION_ITEM));
        Collection<XMLValue> roleIds =
                Collections2.transform(toStringList(roles), XMLValue.FUNCTION_TO_COLLECTION_ITEM);
        xmlEntity.createProperty("selectedRoles").setCollectionValue(roleIds);
        return new EntityRecord(programId, "IncentiveProgram", xmlEntity.getXml(), 0, false);
    }

    /**
     * Returns a lazy view, so each id is converted to a string only when the collection is
     * iterated.
     */
    private static Collection<String> toStringList(Collection<Guid> ids) {
        return Collections2.transform(ids, guid -> guid.toString());
    }

}
