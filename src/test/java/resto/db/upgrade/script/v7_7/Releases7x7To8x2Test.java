/*
 * Seeds tables and XML entities for upgrade scripts from several releases, lets the upgrade run
 * them together, and compares the migrated rows and documents with worked expectations. The
 * AccountingTransaction table is shared by the price-table scripts and the payment-type script.
 * The onAccount id links those payments to the chartOfAccounts in CafeSetup. Expected sums and
 * dates are traced by hand from the inserted rows, and decimal and values shape query results for
 * comparison.
 */
package resto.db.upgrade.script.v7_7;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import resto.db.upgrade.TestDatabase;
import resto.db.upgrade.script.v7_8.CreatePriceTableIncomeItemUpgrade;
import resto.db.upgrade.script.v7_8.SetBoughtFromCashdeskInItemSaleEventUpgrade;
import resto.db.upgrade.script.v7_9.ChangeImageGuidToSavedImageInfoUpgrade;
import resto.db.upgrade.script.v7_9.SignatureSavedImageRevisionUpgrade;
import resto.db.upgrade.script.v8_0.AddSavedImageCheckSumUpgrade;
import resto.db.upgrade.script.v8_0.ConvertCafeSetupNdsPrepayToTaxCategoryUpgrade;
import resto.db.upgrade.script.v8_1.CreatePriceTableAllIncomesUpgrade;
import resto.db.upgrade.script.v8_2.SetAutoPaymentTransactionTypeForIncomingDocumentsUpgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

class Releases7x7To8x2Test {

    @Test
    void scriptsRunFromTheStart() throws Exception {
        try (TestDatabase db = new TestDatabase()) {
            // ChangeItemSaleEventDiscountSumsStornoSignUpgrade: in storno rows increases become positive, discounts negative;
            // a type is an increase by its flag or, without one, by a negative percent.
            UUID increase = db.entity("DiscountCardType", "<discount>false</discount>");
            UUID negativePercent = db.entity("FlyerDiscountType", "<percent>-5</percent>");
            UUID discount = db.entity("DiscountCardType", "<discount>true</discount><percent>10</percent>");
            // The same discountSums text is stored on rows 1 and 2, but only row 1 is expected to
            // have its signs flipped: increase -10 becomes 10, negativePercent -3 becomes 3, and
            // discount 5 becomes -5.
            String sums = "<r><sums><k>" + increase + "</k><v>-10</v><k>" + negativePercent + "</k><v>-3</v><k>" + discount + "</k><v>5</v></sums></r>";
            // SetBoughtFromCashdeskInItemSaleEventUpgrade: true when amount and sum differ in sign, or, at zero, with a supplier.
            db.execute("CREATE TABLE ItemSaleEvent (id uuid DEFAULT gen_random_uuid(), n int, date timestamp, discountSums text, dishAmount numeric(19, 9), "
                    + "dishSum numeric(19, 9), incomeSupplier uuid)");
            // Row 1 has amount and sum both negative, so boughtFromCashdesk is false. Row 2 pairs
            // amount 2 with sum -50, so it is true. Row 3 has zero amount and sum but a supplier,
            // so it is true.
            db.execute("INSERT INTO ItemSaleEvent (n, date, discountSums, dishAmount, dishSum, incomeSupplier) VALUES "
                    + "(1, '2020-01-05', ?, -1, -100, NULL), (2, '2020-03-05', ?, 2, -50, NULL), (3, '2020-03-06', NULL, 0, 0, ?)", sums, sums, UUID.randomUUID());
            // CreatePriceTableIncomeItemUpgrade and CreatePriceTableAllIncomesUpgrade: incomes summed per moment, each row
            // valid until the next one; SetAutoPaymentTransactionTypeForIncomingDocumentsUpgrade: payments of a processed invoice
            // from the account given on account become automatic.
            UUID store = UUID.randomUUID(), product = UUID.randomUUID(), onAccount = UUID.randomUUID(), employee = UUID.randomUUID();
            UUID processed = UUID.randomUUID(), unprocessed = UUID.randomUUID();
            db.execute("CREATE TABLE AccountingTransaction (id int, date timestamp, type varchar(10), dtype varchar(10), from_account uuid, "
                    + "to_account uuid, from_counteragent uuid, to_product uuid, to_amount numeric(19, 9), sum numeric(19, 9), documentId uuid)");
            // Rows 1 and 2 are invoice incomes (INVOIC, PIT) for the same store and product on the
            // same day, and row 3 is a later invoice income. Row 4 is a transfer that only the
            // all-incomes table takes in. Rows 5 and 6 are payments from the on-account account by
            // the same employee, differing only in the invoice they point at.
            db.execute("INSERT INTO AccountingTransaction VALUES (1, '2020-01-10', 'INVOIC', 'PIT', NULL, ?, NULL, ?, 5, 100, NULL), "
                            + "(2, '2020-01-10', 'INVOIC', 'PIT', NULL, ?, NULL, ?, 3, 90, NULL), (3, '2020-03-01', 'INVOIC', 'PIT', NULL, ?, NULL, ?, 1, 30, NULL), "
                            + "(4, '2020-03-05', 'TRNSF', 'X', NULL, ?, NULL, ?, 2, 40, NULL), (5, '2020-02-02', 'IIPAY', 'X', ?, NULL, ?, NULL, 0, 9, ?), "
                            + "(6, '2020-02-02', 'IIPAY', 'X', ?, NULL, ?, NULL, 0, 9, ?)",
                    store, product, store, product, store, product, store, product, onAccount, employee, processed, onAccount, employee, unprocessed);
            db.execute("CREATE TABLE IncomingInvoice (id uuid, employeePassToAccount uuid, dateIncoming timestamp, status int)");
            // The processed invoice has status 1 and the unprocessed one status 0. Only payment 5,
            // tied to the processed invoice, is expected to change type.
            db.execute("INSERT INTO IncomingInvoice VALUES (?, ?, '2020-02-01', 1), (?, ?, '2020-02-01', 0)", processed, employee, unprocessed, employee);
            // A report filtering on INVOICE_PAYMENT is expected to gain INVOICE_PAYMENT_AUTO
            // beside it.
            UUID report = db.entity("OlapReportSetting", "<filters><k>TransactionType</k><v cls=\"FilterIncludeValuesCriteria\"><values>"
                    + "<i>INVOICE_PAYMENT</i></values></v></filters>");
            // ConvertCafeSetupNdsPrepayToTaxCategoryUpgrade: the rate becomes the oldest category of that rate.
            UUID newer = db.entity("TaxCategory", "<vatPercent>18</vatPercent><created>2020-02-01T00:00:00.000</created>");
            // The rate is written as 18, 18.000 and 18.00 across the two categories and CafeSetup,
            // so matching has to compare numbers, not text. The older creation date makes this the
            // category chosen.
            UUID older = db.entity("TaxCategory", "<vatPercent>18.000</vatPercent><created>2020-01-01T00:00:00.000</created>");
            String chart = "<chartOfAccounts><moneyGivenOnAccount>" + onAccount + "</moneyGivenOnAccount></chartOfAccounts>";
            UUID cafeSetup = db.entity("CafeSetup", "<prepayNds>18.00</prepayNds>" + chart);
            // SignatureSavedImageRevisionUpgrade and AddSavedImageCheckSumUpgrade.
            db.execute("CREATE TABLE SavedImage (id uuid DEFAULT gen_random_uuid(), n int, revision int, lastModifyNode uuid, data bytea)");
            // Image 1 has data, a modifying node and revision 0. Image 2 has no data, no node and
            // revision 3, and is expected to keep its revision and a null checksum.
            db.execute("INSERT INTO SavedImage (n, revision, lastModifyNode, data) VALUES (1, 0, ?, ?), (2, 3, NULL, NULL)", UUID.randomUUID(), "abc".getBytes());
            // ChangeImageGuidToSavedImageInfoUpgrade: image ids move into image infos.
            UUID image = UUID.randomUUID();
            UUID imaged = db.entity("Product", "<frontImageId>" + image + "</frontImageId><images><i><imageId>" + image + "</imageId></i></images>");
            db.markExecutedExcept(ChangeItemSaleEventDiscountSumsStornoSignUpgrade.class, SetBoughtFromCashdeskInItemSaleEventUpgrade.class,
                    CreatePriceTableIncomeItemUpgrade.class, CreatePriceTableAllIncomesUpgrade.class,
                    SetAutoPaymentTransactionTypeForIncomingDocumentsUpgrade.class, ConvertCafeSetupNdsPrepayToTaxCategoryUpgrade.class,
                    SignatureSavedImageRevisionUpgrade.class, AddSavedImageCheckSumUpgrade.class, ChangeImageGuidToSavedImageInfoUpgrade.class);

            assertEquals(0, db.upgrade());

            // Row 2 keeps its sums unchanged, and row 3 stays null because it had no discountSums.
            assertEquals(List.of(Arrays.asList(1, "<r><sums><k>" + increase + "</k><v>10</v><k>" + negativePercent + "</k><v>3</v><k>"
                                    + discount + "</k><v>-5</v></sums></r>", false), Arrays.asList(2, sums, true), Arrays.asList(3, null, true)),
                    values(db, "SELECT n, discountSums, boughtFromCashdesk FROM ItemSaleEvent ORDER BY n"));

            // Each price row is valid until the next row's dateFrom; the last one ends at
            // 2500-01-01.
            Timestamp january = Timestamp.valueOf("2020-01-10 00:00:00"), march = Timestamp.valueOf("2020-03-01 00:00:00");
            Timestamp march5 = Timestamp.valueOf("2020-03-05 00:00:00"), end = Timestamp.valueOf("2500-01-01 00:00:00");
            String prices = "SELECT dateFrom, dateTo, value_amount, value_sum, revision FROM %s WHERE store = ? AND product = ? ORDER BY dateFrom";
            // For invoice incomes, 2020-01-10 sums rows 1 and 2 to amount 5 + 3 = 8 and sum 100 +
            // 90 = 190. That row is valid until row 3 on 2020-03-01 (amount 1, sum 30). The
            // transfer is left out of this table.
            assertEquals(List.of(Arrays.asList(january, march, decimal(8), decimal(190), 42), Arrays.asList(march, end, decimal(1), decimal(30), 42)),
                    values(db, String.format(prices, "PriceTableInvoiceIncomeItem"), store, product));
            // With the transfer included, its 2020-03-05 row (amount 2, sum 40) ends the March row
            // early, on March 5.
            assertEquals(List.of(Arrays.asList(january, march, decimal(8), decimal(190), 42), Arrays.asList(march, march5, decimal(1), decimal(30), 42),
                            Arrays.asList(march5, end, decimal(2), decimal(40), 42)),
                    values(db, String.format(prices, "PriceTableAllIncomeItem"), store, product));
            // Payment 5 gets type IIPAYA. Payment 6, which belongs to the unprocessed invoice,
            // stays IIPAY.
            assertEquals(List.of(Arrays.asList(5, "IIPAYA"), Arrays.asList(6, "IIPAY")),
                    values(db, "SELECT id, type FROM AccountingTransaction WHERE id > 4 ORDER BY id"));
            assertEquals("<r><filters><k>TransactionType</k><v cls=\"FilterIncludeValuesCriteria\"><values><i>INVOICE_PAYMENT</i>"
                    + "<i cls=\"TransactionType\">INVOICE_PAYMENT_AUTO</i></values></v></filters></r>", db.xml(report));

            // prepayNds is removed and replaced by prepayTaxCategory pointing at the older
            // category. Revision 1 on the newer category shows it was not rewritten.
            assertEquals("<r>" + chart + "<prepayTaxCategory>" + older + "</prepayTaxCategory></r>", db.xml(cafeSetup));
            assertEquals(1, db.value("SELECT revision FROM entity WHERE id = ?", newer));

            // Image 1 gets revision 42, loses lastModifyNode and gains the checksum shown. Image
            // 2, with null data, keeps revision 3 and a null checksum.
            assertEquals(List.of(Arrays.asList(1, 42, null, "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"),
                            Arrays.asList(2, 3, null, null)),
                    values(db, "SELECT n, revision, lastModifyNode, checkSum FROM SavedImage ORDER BY n"));
            // Both image id forms get wrapped: frontImageId becomes a frontImage holding an
            // imageId, and each images entry gets an inner image element.
            assertEquals("<r><frontImage><imageId>" + image + "</imageId></frontImage><images><i><image><imageId>" + image
                    + "</imageId></image></i></images></r>", db.xml(imaged));
        }
    }

    /**
     * Scale 9 matches the numeric(19, 9) columns, which matters because BigDecimal.equals compares
     * scale: decimal(8) is 8.000000000.
     */
    private static BigDecimal decimal(int value) {
        return new BigDecimal(value).setScale(9);
    }

    /**
     * Binds args to the query's placeholders and flattens each row's values, in the map's order,
     * into a list.
     */
    private static List<List<Object>> values(TestDatabase db, String sql, Object... args) throws Exception {
        return db.rows(sql, args).stream().map(row -> Arrays.asList(row.values().toArray())).toList();
    }
}
