/*
 * Runs the upgrade scripts of releases 4.4 and 4.5 against a single test database and checks their
 * combined effect. A database marked as moved from MS SQL is seeded with large-object images, SMS
 * templates, a mis-encoded write-off type and an orphaned price list item. All other scripts are
 * marked as executed, so a single upgrade pass runs only the five listed ones. The assertions then
 * read the converted column types, the XML and the catalog tables.
 */
package resto.db.upgrade.script.v4_4;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import resto.db.upgrade.TestDatabase;
import resto.db.upgrade.script.v4_5.AddPriceListItemDateToLimitUpgrade;
import resto.db.upgrade.script.v4_5.AlterEgaisShopWriteoffTypeUpgrade;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class Releases4x4To4x5Test {

    @Test
    void scriptsOfReleases4x4And4x5RunFromTheStart() throws Exception {
        try (TestDatabase db = new TestDatabase()) {
            // A database moved from MS SQL: the migration converts the blobs, the script itself then finds them converted.
            db.execute("UPDATE DBVersion SET dbVendor = 'mssql'");
            db.execute("CREATE TABLE SavedImage (id int, data oid)");
            // Row 1 keeps its bytes in a large object created from abc, and row 2 has no data at
            // all.
            db.execute("INSERT INTO SavedImage VALUES (1, lo_from_bytea(0, 'abc'::bytea)), (2, NULL)");
            UUID settings = db.entity("DeliverySmsSendingSettings",
                    "<eventSettings><k>A</k><v><template>@courierPhoneNumber, @Courier</template></v></eventSettings>");
            db.execute("CREATE TABLE EgaisShopWriteoff (id int, egaisWriteoffType varchar(10) NOT NULL)");
            // The stored value is the CP1250 bytes of the word read back as UTF-8, which gives the
            // write-off script a garbled string to repair.
            db.execute("INSERT INTO EgaisShopWriteoff VALUES (1, ?)",
                    new String("Порча".getBytes(Charset.forName("CP1250")), StandardCharsets.UTF_8));
            // AddPriceListItemDateToLimitUpgrade: an item whose document is gone gets the far-future limit.
            db.execute("CREATE TABLE TreeMenuChangeDocument (id uuid, dateTo timestamp)");
            db.execute("CREATE TABLE PriceListItem (id int, documentId uuid)");
            // The item points to a random document id that no TreeMenuChangeDocument row has.
            db.execute("INSERT INTO PriceListItem VALUES (1, ?)", UUID.randomUUID());
            // These five scripts are the only ones left unmarked, so the upgrade below runs them
            // and nothing else.
            db.markExecutedExcept(PostgresBlobToByteaUpgrade.class, MoveSmsTemplatesToRazorUpgrade.class,
                    FixEgaisShopIncomingWriteoffTypeUpgrade.class, AlterEgaisShopWriteoffTypeUpgrade.class,
                    AddPriceListItemDateToLimitUpgrade.class);

            assertEquals(0, db.upgrade());

            // The large object's contents are moved inline, so reading the column returns the
            // bytes of abc directly.
            assertArrayEquals("abc".getBytes(StandardCharsets.UTF_8), (byte[]) db.value("SELECT data FROM SavedImage WHERE id = 1"));
            // A NULL image becomes an empty byte array, which is what lets the column below be
            // declared NOT NULL.
            assertArrayEquals(new byte[0], (byte[]) db.value("SELECT data FROM SavedImage WHERE id = 2"));
            assertEquals("NO", db.value("SELECT is_nullable FROM information_schema.columns WHERE table_name = 'savedimage' AND column_name = 'data'"));
            // No large objects may remain once the blobs have been converted.
            assertEquals(0L, db.value("SELECT COUNT(*) FROM pg_largeobject_metadata"));
            // Each @-placeholder is replaced by an expression that checks the courier for null
            // first; the ampersands appear escaped because the template is stored in XML.
            assertEquals("<r><eventSettings><k>A</k><v><template>@(Model.Courier != null &amp;&amp; Model.Courier.CellPhone != null "
                    + "? Model.Courier.CellPhone : string.Empty), @(Model.Courier != null ? Model.Courier.Name : string.Empty)</template></v>"
                    + "</eventSettings></r>", db.xml(settings));
            assertEquals("Порча", db.value("SELECT egaisWriteoffType FROM EgaisShopWriteoff"));
            // The missing document leaves the item with the far-future limit of 2500-01-01.
            assertEquals(Timestamp.valueOf("2500-01-01 00:00:00"), db.value("SELECT dateToLimit FROM PriceListItem"));
            // The write-off type column loses its NOT NULL constraint after the conversion.
            assertEquals("YES", db.value("SELECT is_nullable FROM information_schema.columns WHERE table_name = 'egaisshopwriteoff' AND column_name = 'egaiswriteofftype'"));
        }
    }
}
