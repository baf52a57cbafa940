/*
 * Runs the 2.3 to 2.6 upgrade scripts under test on a standalone server, one whose chainNode is
 * null. The test creates the plain tables those scripts read and seeds customers, phones, a role,
 * an alcohol class and the cash payment type, then marks every other script as executed. It runs
 * db.upgrade once and checks the new entities, the rewritten XML, the dropped and retyped columns
 * and the repaired phone rows.
 */
package resto.db.upgrade.script.v2_3;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.upgrade.TestDatabase;
import resto.db.upgrade.script.v2_4.AddCustomerPhoneIfNotExists;
import resto.db.upgrade.script.v2_4.CorrectMainPhones;
import resto.db.upgrade.script.v2_5.UpdateSessionDepartmentField;
import resto.db.upgrade.script.v2_6.CreateAlcoholClassificationUpgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class Releases2x3To2x6Test {

    @Test
    void scriptsRunFromTheStartOnAStandaloneRms() throws Exception {
        try (TestDatabase db = new TestDatabase()) {
            db.execute("CREATE TABLE AbstractDeliveryOrder (id uuid, paymentType uuid, sumToPay numeric(19, 9), lastModifyNode uuid)");
            db.execute("CREATE TABLE Customer (id uuid, revision int, lastModifyNode uuid)");
            db.execute("CREATE TABLE CustomersPhones (customerId uuid, phones_element_comment varchar(255), "
                    + "phones_element_isMain smallint, phones_element_phoneNumber varchar(255))");
            db.execute("CREATE TABLE UserActionEvent (id uuid, department uuid)");
            UUID department = db.entity("Department", "");
            UUID node = db.entity("RestoNode", "<rmsDepartment>" + department + "</rmsDepartment>");
            // A null chainNode makes this a standalone server, unlike the replicating setups of
            // the other release tests.
            db.entity("ServerInstance", "<currentNode>" + node + "</currentNode><chainNode null=\"1\"></chainNode>");
            UUID cafeSetup = db.entity("CafeSetup", "<chartOfAccounts></chartOfAccounts>");
            // The misspelled CAN_VIEW_CACH_FLOW_REPORT key holds ALLOW, yet the renamed
            // CAN_VIEW_CASH_FLOW_REPORT ends up holding DENY.
            UUID role = db.entity("Role", "<permissions><k>CAN_ACCESS_FINANCES</k><v>DENY</v><k>CAN_VIEW_CACH_FLOW_REPORT</k><v>ALLOW</v></permissions>");
            UUID oldClass = db.entity("AlcoholClass", "<code>999</code>");
            // After the upgrade the paymentType column is gone and a DeliveryPaymentItem table
            // exists whose dtype is varchar(5).
            db.execute("INSERT INTO AbstractDeliveryOrder VALUES (?, NULL, 1, NULL)", UUID.randomUUID());
            UUID withoutPhone = UUID.randomUUID();
            UUID twoMainPhones = UUID.randomUUID();
            db.execute("INSERT INTO Customer VALUES (?, 1, ?), (?, 1, ?)", withoutPhone, node, twoMainPhones, node);
            // The customer with two main phones keeps '111' as main and '222' as non-main; the
            // customer without phones gets a non-main "-".
            db.execute("INSERT INTO CustomersPhones VALUES (?, NULL, 1, '222'), (?, NULL, 1, '111')", twoMainPhones, twoMainPhones);
            db.execute("INSERT INTO UserActionEvent VALUES (?, NULL)", UUID.randomUUID());
            // SetGainCashFlowCategoryForCashPaymentType: the category takes the place of the old one.
            UUID cash = Guid.named("cashPaymentType").toUUID();
            // The row is inserted at the named Guid, where the script finds it; its old
            // cashFlowCategory is replaced by a CashFlowCategory reference, and the name is kept.
            db.execute("INSERT INTO entity (id, type, xml, revision) VALUES (?, 'CashPaymentType', '<r><cashFlowCategory>old</cashFlowCategory><name>Cash</name></r>', 1)", cash);
            db.markExecutedExcept(AddAdvancePaymentAccount.class, CreateDeliveryPaymentItems.class, RenamePermissionForCashFlowReports.class,
                    AddCustomerPhoneIfNotExists.class, CorrectMainPhones.class, UpdateSessionDepartmentField.class,
                    CreateAlcoholClassificationUpgrade.class, SetGainCashFlowCategoryForCashPaymentType.class);

            assertEquals(0, db.upgrade());

            UUID account = AddAdvancePaymentAccount.ID_ADVANCE_PAYMENT_ACCOUNT.toUUID();
            // The account is created at a fixed id and then referenced from the CafeSetup chart of
            // accounts.
            assertEquals("<r><id>" + account + "</id><name>Advances to suppliers</name><code>2.06</code><type>ACCOUNTS_PAYABLE</type>"
                    + "<description></description></r>", db.xml(account));
            assertEquals("<r><chartOfAccounts><suppliersAdvancePaymentAccount cls=\"Account\">" + account
                    + "</suppliersAdvancePaymentAccount></chartOfAccounts></r>", db.xml(cafeSetup));
            assertEquals("<r><cashFlowCategory cls=\"CashFlowCategory\">" + Guid.named("CashFlowCategory_Gain") + "</cashFlowCategory><name>Cash</name></r>",
                    db.xml(cash));
            assertEquals("varchar(5)", DBUtil.getColumnType(db.connection, "DeliveryPaymentItem", "dtype"));
            assertFalse(DBUtil.columnExists(db.connection, "AbstractDeliveryOrder", "paymentType"));
            assertTrue(db.xml(role).contains("<k>CAN_VIEW_CASH_FLOW_REPORT</k><v>DENY</v>"), db.xml(role));
            assertFalse(db.xml(role).contains("CACH"), db.xml(role));
            // "customerId = ?" sorts false before true, so the customer without a phone comes
            // first, then twoMainPhones' rows by phone; main is read through Number because the
            // column is smallint.
            assertEquals(List.of(List.of(withoutPhone, 0, "-"), List.of(twoMainPhones, 1, "111"), List.of(twoMainPhones, 0, "222")),
                    db.rows("SELECT customerId, phones_element_isMain AS main, phones_element_phoneNumber AS phone FROM CustomersPhones "
                            + "ORDER BY customerId = ?, phone", twoMainPhones).stream()
                            .map(row -> List.of(row.get("customerid"), ((Number) row.get("main")).intValue(), row.get("phone"))).toList());
            // Both customers get revision 42 and have their lastModifyNode cleared.
            assertEquals(2L, db.value("SELECT COUNT(*) FROM Customer WHERE revision = 42 AND lastModifyNode IS NULL"));
            // The event's empty department is filled with the department of the current node.
            assertEquals(department, db.value("SELECT department FROM UserActionEvent"));
            // The old class is marked deleted rather than removed, and the newly created classes
            // are the only ones not deleted.
            assertEquals(true, db.value("SELECT deleted FROM entity WHERE id = ?", oldClass));
            assertEquals(9L, db.value("SELECT COUNT(*) FROM entity WHERE type = 'AlcoholClass' AND NOT deleted"));
            assertTrue(db.xml(Guid.named("AlcoholClass000").toUUID()).contains("<code>000</code><name cls=\"LocalizableValue\">"
                    + "<customValue>Пиво и пивные напитки</customValue><defaultResourceId>AlcoholItem_000</defaultResourceId>"), db.xml(Guid.named("AlcoholClass000").toUUID()));
            assertTrue(db.xml(Guid.named("AlcoholClassGroup-Пиво и пивные напитки").toUUID()).endsWith("<type>BEER</type></r>"));
        }
    }}
