/*
 * Builds fixtures for upgrade scripts of several releases, runs them through the upgrade, and
 * checks the merged menu-change items, rewritten balance keys, swapped writeoff data and cleaned
 * phone numbers. The TreeMenuChangeDocumentItem fixture is read by two scripts in turn: first the
 * merge, then the tax-category fill. A second test calls QuerySplitterByDocuments directly and
 * records the id batches it passes to its callback.
 */
package resto.db.upgrade.script.v8_3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import resto.db.Guid;
import resto.db.splitters.QuerySplitterByDocuments;
import resto.db.upgrade.TestDatabase;
import resto.db.upgrade.script.v8_5.AddTreeMenuChangeDocumentItemTaxCategoryUpgrade;
import resto.db.upgrade.script.v8_5.FrontBalancesKeyWithProductSizeUpgrade;
import resto.db.upgrade.script.v8_7.ChangeItemSaleEventDeletedWithWriteoffRemovalTypeUpgrade;
import resto.db.upgrade.script.v9_0.RemoveExtraCharsFromCustomersPhonesUpgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

class Releases8x3To9x1Test {

    @Test
    void scriptsRunFromTheStart() throws Exception {
        try (TestDatabase db = new TestDatabase()) {
            // MergeTreeMenuChangeDocumentItemsUpgrade: items of a document equal but for department (prices by value) become one
            // row listing the departments with their classes, renumbered; AddTreeMenuChangeDocumentItemTaxCategoryUpgrade then
            // fills taxCategory_enabled document by document.
            UUID d1 = db.entity("Department", ""), d2 = db.entity("CentralStore", ""), d3 = UUID.randomUUID();
            UUID doc1 = UUID.randomUUID(), doc2 = UUID.randomUUID(), product = UUID.randomUUID(), a = UUID.randomUUID(), c = UUID.randomUUID(), d = UUID.randomUUID();
            String prices10 = "<r><k>" + d3 + "</k><v>10</v></r>", prices12 = "<r><k>" + d3 + "</k><v>12</v></r>";
            db.execute("CREATE TABLE TreeMenuChangeDocumentItem (id uuid, containerId uuid, cookingPlaceType uuid, department uuid, includeForCategories text, "
                    + "including boolean, isDishOfDay boolean, isFlyerProgram boolean, newPrice numeric(19, 9), num int, pricesForCategories text, product uuid, document_id uuid)");
            String item = "(?, NULL, NULL, ?, NULL, true, false, false, ?, ?, ?, ?, ?)";
            // In doc1, item a (d1) and the second item (d2) differ only in department and in how
            // the same price is written (10 vs 10.00, and 10 vs 10.0), so they merge into a. Item
            // c has prices of 12, so it stays separate and is renumbered from 2 to 1. doc2 holds a
            // single item for d3.
            db.execute("INSERT INTO TreeMenuChangeDocumentItem VALUES " + item + ", " + item + ", " + item + ", " + item,
                    a, d1, 10, 0, prices10, product, doc1, UUID.randomUUID(), d2, "10.00", 1, "<r><k>" + d3 + "</k><v>10.0</v></r>", product, doc1,
                    c, d1, 10, 2, prices12, product, doc1, d, d3, 10, 0, null, product, doc2);
            db.execute("CREATE TABLE PriceListItem (id int, documentId uuid)");
            // A PriceListItem of doc1 checks that taxCategory_enabled is filled in that table as
            // well.
            db.execute("INSERT INTO PriceListItem VALUES (1, ?)", doc1);
            // FrontBalancesKeyWithProductSizeUpgrade: product keys become {productId, productSizeId}.
            UUID group = UUID.randomUUID();
            // The product key appears at top level and inside the group's nested map. Both are
            // expected to become productId/productSizeId pairs, while the group key stays as it
            // is.
            UUID balances = db.entity("FrontBalances", "<commonBalance><k>" + product + "</k><v>5</v></commonBalance><balancesByGroups><k>" + group
                    + "</k><v><k>" + product + "</k><v>3</v></v></balancesByGroups>");
            // ChangeItemSaleEventDeletedWithWriteoffRemovalTypeUpgrade: items of orders with a REVRET transaction swap their
            // writeoff flag and removal type; all rows get versionCompatibility V_8_7.
            UUID noWriteoff = Guid.named("removalTypeNoWriteoff").toUUID(), withWriteoff = Guid.named("removalTypeWithWriteoff").toUUID();
            db.execute("INSERT INTO entity (id, type, xml, revision) VALUES (?, 'RemovalType', '<r/>', 1), (?, 'RemovalType', '<r/>', 1)", noWriteoff, withWriteoff);
            UUID reverted = UUID.randomUUID(), other = UUID.randomUUID();
            db.execute("CREATE TABLE ItemSaleEvent (id int, date timestamp, orderId uuid, deletedWithWriteoff int, removalType uuid)");
            // Event 1 belongs to an order with two REVRET transactions; event 2 belongs to an
            // order with only a PAY transaction.
            db.execute("INSERT INTO ItemSaleEvent VALUES (1, '2021-01-05', ?, 0, ?), (2, '2021-02-05', ?, 0, ?)", reverted, noWriteoff, other, noWriteoff);
            db.execute("CREATE TABLE AccountingTransaction (id int, date timestamp, type varchar(10), orderId uuid)");
            db.execute("INSERT INTO AccountingTransaction VALUES (1, '2021-01-05', 'REVRET', ?), (2, '2021-01-05', 'REVRET', ?), (3, '2021-02-05', 'PAY', ?)",
                    reverted, reverted, other);
            db.execute("CREATE TABLE OrderPaymentEvent (id int, date timestamp)");
            db.execute("INSERT INTO OrderPaymentEvent VALUES (1, '2021-01-05')");
            // RemoveExtraCharsFromCustomersPhonesUpgrade.
            UUID customer = UUID.randomUUID();
            db.execute("CREATE TABLE CustomersPhones (customerId uuid, list_index int, phones_element_phoneNumber varchar(40))");
            // '+7 (495) 123-45-67' should become '+74951234567' and '8 912-1' should become
            // '89121': spaces, brackets and hyphens are removed, and the plus is kept.
            db.execute("INSERT INTO CustomersPhones VALUES (?, 0, '+7 (495) 123-45-67'), (?, 1, '8 912-1')", customer, customer);
            db.markExecutedExcept(MergeTreeMenuChangeDocumentItemsUpgrade.class, AddTreeMenuChangeDocumentItemTaxCategoryUpgrade.class,
                    FrontBalancesKeyWithProductSizeUpgrade.class, ChangeItemSaleEventDeletedWithWriteoffRemovalTypeUpgrade.class,
                    RemoveExtraCharsFromCustomersPhonesUpgrade.class);

            assertEquals(0, db.upgrade());

            String items = "SELECT id, num, departments, pricesForCategories, productSize, taxCategory_enabled FROM TreeMenuChangeDocumentItem "
                    + "WHERE document_id = ? ORDER BY num";
            // The merged item a lists d1 and d2 with their entity classes and keeps prices10. Item
            // c, with different prices, lists only d1 and moves to num 1.
            assertEquals(List.of(Arrays.asList(a, 0, "<r><i cls=\"Department\">" + d1 + "</i><i cls=\"CentralStore\">" + d2 + "</i></r>", prices10, null, false),
                            Arrays.asList(c, 1, "<r><i cls=\"Department\">" + d1 + "</i></r>", prices12, null, false)),
                    values(db, items, doc1));
            // d3 has no entity, so its entry carries no cls.
            assertEquals(List.of(Arrays.asList(d, 0, "<r><i>" + d3 + "</i></r>", null, null, false)), values(db, items, doc2));
            // A count of 0 shows that the department column was dropped after merging.
            assertEquals(0L, db.value("SELECT COUNT(*) FROM information_schema.columns WHERE table_name = 'treemenuchangedocumentitem' AND column_name = 'department'"));
            assertEquals(false, db.value("SELECT taxCategory_enabled FROM PriceListItem"));

            String key = "<k><productId>" + product + "</productId><productSizeId null=\"1\"></productSizeId></k>";
            assertEquals("<r><commonBalance>" + key + "<v>5</v></commonBalance><balancesByGroups><k>" + group + "</k><v>" + key + "<v>3</v></v>"
                    + "</balancesByGroups></r>", db.xml(balances));

            // Event 1 swaps to writeoff 1 and removalTypeWithWriteoff only once, even though its
            // order has two REVRET rows. Event 2 is untouched apart from versionCompatibility.
            assertEquals(List.of(Arrays.asList(1, 1, withWriteoff, "V_8_7"), Arrays.asList(2, 0, noWriteoff, "V_8_7")),
                    values(db, "SELECT id, deletedWithWriteoff, removalType, versionCompatibility FROM ItemSaleEvent ORDER BY id"));
            // OrderPaymentEvent also gets V_8_7.
            assertEquals("V_8_7", db.value("SELECT versionCompatibility FROM OrderPaymentEvent"));

            assertEquals(List.of(List.of("+74951234567"), List.of("89121")),
                    values(db, "SELECT phones_element_phoneNumber FROM CustomersPhones ORDER BY list_index"));
        }
    }

    @Test
    void documentSplitterBatchesTheIdsInOrderLeavingOutNulls() throws Exception {
        try (TestDatabase db = new TestDatabase()) {
            db.execute("CREATE TABLE Item (documentId uuid)");
            // The document ids are 3, null, 1, 3, 2 in insertion order. Batches of two are
            // expected as [1, 2] then [3], so the ids come sorted, the repeated 3 counts once, and
            // the null is left out.
            db.execute("INSERT INTO Item VALUES ('00000000-0000-0000-0000-000000000003'), (NULL), ('00000000-0000-0000-0000-000000000001'), "
                    + "('00000000-0000-0000-0000-000000000003'), ('00000000-0000-0000-0000-000000000002')");
            List<List<Integer>> batches = new ArrayList<>();
            // Each UUID here has only its low bits set, so getLeastSignificantBits cast to int
            // gives back 1, 2 or 3.
            new QuerySplitterByDocuments("Item", "documentId", table -> false).docsInBatch(2).splitAndProcess(db.connection,
                    ids -> batches.add(ids.stream().map(id -> (int) id.toUUID().getLeastSignificantBits()).toList()));
            assertEquals(List.of(List.of(1, 2), List.of(3)), batches);
        }
    }

    /**
     * Binds args and flattens each row's values by position into a list.
     */
    private static List<List<Object>> values(TestDatabase db, String sql, Object... args) throws Exception {
        return db.rows(sql, args).stream().map(row -> Arrays.asList(row.values().toArray())).toList();
    }
}
