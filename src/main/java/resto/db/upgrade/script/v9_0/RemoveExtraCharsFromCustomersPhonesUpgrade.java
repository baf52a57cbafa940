/*
 * Strips extra characters from customer phone numbers in CustomersPhones, and does nothing when
 * that table is missing. It first reads every row whose number contains a parenthesis, hyphen or
 * space, cleaning each number in memory with PhoneUtils. It then writes the cleaned numbers back
 * one row at a time. All rows are collected before any update runs, so the update statements are
 * issued only after the query has finished.
 */
package resto.db.upgrade.script.v9_0;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;
import resto.utils.PhoneUtils;

public class RemoveExtraCharsFromCustomersPhonesUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists( getConnection(), "CustomersPhones")) {
            return;
        }
        final List<PhoneInfo> phoneInfos = new ArrayList<>();
        new QueryBuilder(
            "SELECT customerId                                \n"  +
            "     , list_index                                \n"  +
            "     , phones_element_phoneNumber                \n"  +
            "  FROM CustomersPhones                           \n"  +
            " WHERE phones_element_phoneNumber LIKE '%(%'     \n"  +
            "    OR phones_element_phoneNumber LIKE '%)%'     \n"  +
            "    OR phones_element_phoneNumber LIKE '%-%'     \n"  +
            "    OR phones_element_phoneNumber LIKE '% %'     \n"  +
            ";                                                \n")
        .executeQuery(getConnection(), result -> {
            while (result.next()) {
                // A row whose customerId yields null throws NullPointerException here, which ends
                // the script before any row is updated.
                Guid customerId = Objects.requireNonNull(DBUtil.getGuid(result, 1, getConnection()));
                int listIndex = result.getInt(2);
                String phoneNumber = result.getString(3);
                phoneInfos.add(new PhoneInfo(customerId, listIndex, PhoneUtils.removeExtraCharsFromPhone(phoneNumber)));
            }
        });

        for (PhoneInfo phoneInfo : phoneInfos) {
            // Each update targets exactly one phone entry through the customerId and list_index
            // pair read above. Numbers without the matched characters are never read, so they are
            // not rewritten.
            new QueryBuilder(
                "UPDATE CustomersPhones                 \n" +
                "   SET phones_element_phoneNumber = ?  \n" +
                " WHERE customerId = ?                  \n" +
                "   AND list_index = ?                  \n" +
                ";                                      \n",
                phoneInfo.phoneNumber, phoneInfo.customerId, phoneInfo.listIndex
            ).executeUpdate(getConnection());
        }
    }

    /**
     * Holds one row's key (customer and list index) together with its already cleaned number, so
     * the update loop needs no further lookups.
     */
    private static class PhoneInfo {
        private final Guid customerId;
        private final int listIndex;
        private final String phoneNumber;

        public PhoneInfo(Guid customerId, int listIndex, String phoneNumber) {
            this.customerId = customerId;
            this.listIndex = listIndex;
            this.phoneNumber = phoneNumber;
        }
    }
}
