/*
 * Gives every RemovalType entity three write-off flags (cafe, waiter, user) that all copy one
 * value: true when the entity has a non-null account property, false otherwise. Each entity is
 * updated in place, then RemovalType is queued for forced replication.
 */
package resto.db.upgrade.script.v4_2;

import java.util.Collection;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class AddAvailableWriteoffTypesToRemovalTypeUpgrade extends UpgradeScript {

    private static final String REMOVAL_TYPE_CLASS_NAME = "RemovalType";
    private static final String ACCOUNT_TAG_NAME = "account";
    private static final String CAN_WRITEOFF_TO_CAFE_TAG_NAME = "canWriteoffToCafe";
    private static final String CAN_WRITEOFF_TO_WAITER_TAG_NAME = "canWriteoffToWaiter";
    private static final String CAN_WRITEOFF_TO_USER_TAG_NAME = "canWriteoffToUser";

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        Collection<XMLEntity> removalTypes = dao.loadAll(REMOVAL_TYPE_CLASS_NAME);

        for (XMLEntity removalType : removalTypes) {
            XMLValue account = removalType.tryGetProperty(ACCOUNT_TAG_NAME);
            // A missing account property and one holding null both count as no account, so all
            // three flags become false.
            boolean accountHasValue = account != null && !account.isNull();

            removalType.tryCreateProperty(CAN_WRITEOFF_TO_CAFE_TAG_NAME).setBooleanValue(accountHasValue);
            removalType.tryCreateProperty(CAN_WRITEOFF_TO_WAITER_TAG_NAME).setBooleanValue(accountHasValue);
            removalType.tryCreateProperty(CAN_WRITEOFF_TO_USER_TAG_NAME).setBooleanValue(accountHasValue);

            dao.update(removalType);
        }

        // This is called once after the loop, so replication is forced even when no entity was
        // loaded.
        addForcedReplicationClass(REMOVAL_TYPE_CLASS_NAME);
    }
}
