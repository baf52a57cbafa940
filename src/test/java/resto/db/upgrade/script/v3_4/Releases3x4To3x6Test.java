/*
 * Runs the 3.4 to 3.6 upgrade scripts on a chain-edition database with locale ru and checks the
 * schema changes, data fixes and XML rewrites they leave. Data in old shapes is seeded first, and
 * the scripts under test are passed to markExecutedExcept. A single upgrade call then runs them.
 * The assertions read back column metadata, rows and entity XML. The last one checks that the
 * message source's default locale is ru again after the run.
 */
package resto.db.upgrade.script.v3_4;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.db.upgrade.TestDatabase;
import resto.db.upgrade.script.v3_5.AddIsExternalColumnToDeliveryPaymentItem;
import resto.db.upgrade.script.v3_5.SetAlcoholClassificationAsDeletedUpgrade;
import resto.db.upgrade.script.v3_6.AddIsPreliminaryColumnToDeliveryPaymentItem;
import resto.db.upgrade.script.v3_6.ConvertSavedOlapReportsToUsingEnum;
import resto.localization.RestoMessageSourceAccessor;

import static org.junit.jupiter.api.Assertions.assertEquals;

class Releases3x4To3x6Test {

    @Test
    void scriptsRunFromTheStartOnAChainServerInALocaleWithoutTextsOfItsOwn() throws Exception {
        try (TestDatabase db = new TestDatabase()) {
            // ChangeTerminalColumnType (chain only): the text column becomes a not null uuid.
            UUID terminal = UUID.randomUUID();
            db.execute("CREATE TABLE DeliveryTerminal (id uuid, terminal varchar(255))");
            // The terminal id is stored as text, so the test can expect the same UUID back from
            // the converted uuid column.
            db.execute("INSERT INTO DeliveryTerminal VALUES (?, ?)", UUID.randomUUID(), terminal.toString());
            // InternalSuppliersAccountUpgrade: a localized account, linked from the chart of accounts.
            UUID cafeSetup = db.entity("CafeSetup", "<chartOfAccounts><cash>c</cash></chartOfAccounts>");
            // AddIsExternalColumn...: nulls become 0; AddIsPreliminaryColumn...: the inverse of isExternal.
            UUID external = UUID.randomUUID();
            UUID local = UUID.randomUUID();
            db.execute("CREATE TABLE DeliveryPaymentItem (id uuid, isExternal smallint)");
            // external starts at 1 and local at null, so after the upgrade isExternal is expected
            // as 1 and 0 and isPreliminary as 0 and 1.
            db.execute("INSERT INTO DeliveryPaymentItem VALUES (?, 1), (?, NULL)", external, local);
            // SetAlcoholClassificationAsDeletedUpgrade: listed codes are deleted and their group is saved again.
            UUID group = db.entity("AlcoholClassGroup", "<name>g</name>");
            // Only code 330 is expected to be deleted; code 500 has no group and should keep
            // revision 1.
            UUID listed = db.entity("AlcoholClass", "<code>330</code><alcoholClassGroup>" + group + "</alcoholClassGroup>");
            UUID other = db.entity("AlcoholClass", "<code>500</code>");
            // ConvertSavedOlapReportsToUsingEnum: localized filter texts become enum constants or resource ids.
            UUID report = db.entity("OlapReportSetting", "<filters>"
                    + "<k>Delivery.IsDelivery</k><v cls=\"FilterIncludeValuesCriteria\"><values><i cls=\"java.lang.String\">Delivery order</i><i>zzz</i></values></v>"
                    + "<k>Banquet</k><v cls=\"FilterSingleValueCriteria\"><value>Yes</value></v>"
                    + "<k>TransactionType.Code</k><v cls=\"FilterExcludeValuesCriteria\"><values><i>Disassembly</i><i> </i></values></v>"
                    + "<k>Department</k><v cls=\"FilterIncludeValuesCriteria\"><values><i>Yes</i></values></v></filters>");
            // This report already uses OlapBoolean and needs no rewrite, so its revision should
            // stay 1.
            UUID converted = db.entity("OlapReportSetting", "<filters><k>Storned</k><v cls=\"FilterIncludeValuesCriteria\"><values>"
                    + "<i cls=\"OlapBoolean\">TRUE</i></values></v></filters>");
            db.markExecutedExcept(ChangeTerminalColumnType.class, InternalSuppliersAccountUpgrade.class,
                    AddIsExternalColumnToDeliveryPaymentItem.class, AddIsPreliminaryColumnToDeliveryPaymentItem.class,
                    SetAlcoholClassificationAsDeletedUpgrade.class, ConvertSavedOlapReportsToUsingEnum.class);

            // Locale ru is passed, yet the account name and report values expected below are
            // English texts.
            assertEquals(0, db.upgrade("edition=chain", "locale=ru"));

            assertEquals(List.of(Map.of("udt_name", "uuid", "is_nullable", "NO")), db.rows("SELECT udt_name, is_nullable "
                    + "FROM information_schema.columns WHERE table_name = 'deliveryterminal' AND column_name = 'terminal'"));
            assertEquals(terminal, db.value("SELECT terminal FROM DeliveryTerminal"));

            // The account id is derived from the mainChart id by name, so it is known in advance.
            UUID account = Guid.named(Guid.named("mainChart") + "internalSuppliersAccount").toUUID();
            assertEquals("<r><chartOfAccounts><cash>c</cash><internalSuppliersAccount>" + account + "</internalSuppliersAccount>"
                    + "</chartOfAccounts></r>", db.xml(cafeSetup));
            // Every property of the new account is written out, with the unset ones as null
            // elements.
            assertEquals("<r><id>" + account + "</id><type>ACCOUNTS_PAYABLE</type><parent null=\"1\"></parent><code>2.08</code>"
                    + "<name>Internal suppliers</name><description null=\"1\"></description><systemAccount>false</systemAccount>"
                    + "<customTransactionsAllowed>true</customTransactionsAllowed><startBalanceDate null=\"1\"></startBalanceDate>"
                    + "<startBalanceSum null=\"1\"></startBalanceSum><startBalanceTransactionId null=\"1\"></startBalanceTransactionId>"
                    + "<responsibleUsers></responsibleUsers><responsibleRoles></responsibleRoles></r>", db.xml(account));

            assertEquals(List.of(Map.of("id", external, "isexternal", 1, "ispreliminary", 0),
                            Map.of("id", local, "isexternal", 0, "ispreliminary", 1)),
                    db.rows("SELECT id, isExternal, isPreliminary FROM DeliveryPaymentItem ORDER BY isExternal DESC"));
            // Zero nullable rows here means both flag columns ended up NOT NULL.
            assertEquals(0L, db.value("SELECT COUNT(*) FROM information_schema.columns WHERE table_name = 'deliverypaymentitem' "
                    + "AND column_name IN ('isexternal', 'ispreliminary') AND is_nullable = 'YES'"));

            assertEquals(List.of(Map.of("id", listed, "deleted", true, "revision", 42), Map.of("id", group, "deleted", false, "revision", 42),
                            Map.of("id", other, "deleted", false, "revision", 1)),
                    db.rows("SELECT id, deleted, revision FROM entity WHERE id IN (?, ?, ?) ORDER BY revision DESC, type", listed, group, other));

            // Delivery order becomes DELIVERY_ORDER, Yes under Banquet becomes OlapBoolean TRUE,
            // Disassembly becomes a resource id and the blank item a null. The unmatched zzz and
            // the Department value Yes keep their text.
            assertEquals("<r><filters><k>Delivery.IsDelivery</k><v cls=\"FilterIncludeValuesCriteria\"><values>"
                    + "<i cls=\"DeliveryFlag\">DELIVERY_ORDER</i><i>zzz</i></values></v>"
                    + "<k>Banquet</k><v cls=\"FilterSingleValueCriteria\"><value cls=\"OlapBoolean\">TRUE</value></v>"
                    + "<k>TransactionType.Code</k><v cls=\"FilterExcludeValuesCriteria\"><values>"
                    + "<i cls=\"LocalizedMessage\"><resId>TRANSACTIONTYPE_SHORTNAME_DISASSEMBLE</resId></i><i null=\"1\"></i></values></v>"
                    + "<k>Department</k><v cls=\"FilterIncludeValuesCriteria\"><values><i>Yes</i></values></v></filters></r>", db.xml(report));
            assertEquals(1, db.value("SELECT revision FROM entity WHERE id = ?", converted));
            // The texts of every language were read; the run's locale is set back afterwards.
            assertEquals(new Locale("ru"), RestoServiceLocator.get(RestoMessageSourceAccessor.class).getDefaultLocale());
        }
    }
}
