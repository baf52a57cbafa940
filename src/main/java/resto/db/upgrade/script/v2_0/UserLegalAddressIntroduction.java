package resto.db.upgrade.script.v2_0;

import com.google.common.annotations.VisibleForTesting;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/**
 * В связи с добавлением поля юридического адреса в карточку ресторана 
 * (текстовое поле в классе User) осуществляет инициализацию нового поля legalAddress
 * значением, хранимым в поле address.
 *
 */
public class UserLegalAddressIntroduction extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        // On a replicating RMS the data is not edited here; User is marked for forced replication
        // instead.
        if (isReplicatingRMS()) {
            addForcedReplicationClass("User");        
        } else {
            XMLEntityDao xmlDao = getXmlDao();
            // Every user is written back, even those initLegalAddress left unchanged.
            for (XMLEntity user : xmlDao.loadAll("User")) {
                initLegalAddress(user);
                xmlDao.update(user);
            }
        }
    }


    /**
     * Если нет поля "юридический адрес" - добавляет, если задано,
     * почтовый "как юридический".
     *
     * @param user Пользователь, которому надо проинициализировать юридический адрес.
     */
    @VisibleForTesting
    static void initLegalAddress(XMLValue user) {
        // An existing legalAddress is never overwritten. A user with no address gets no
        // legalAddress at all.
        if (!user.hasProperty("legalAddress") && user.hasProperty("address")) {
            user.createProperty("legalAddress").setStringValue(user.getProperty("address").getStringValue());
        }
    }
}
