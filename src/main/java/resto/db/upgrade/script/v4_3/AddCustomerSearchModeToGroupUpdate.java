/*
 * Loads every Group entity through the XML DAO. It writes back only those whose searchMode was
 * null, after setting it to ALL.
 */
package resto.db.upgrade.script.v4_3;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class AddCustomerSearchModeToGroupUpdate extends UpgradeScript {

    private static final String CUSTOMER_SEARCH_MODE_PROP_NAME = "searchMode";

    /*
     * Добавление значения "Находить все" для свойства searchMode у всех групп, где оно null
     */
    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao xmlDao = getXmlDao();
        final List<XMLEntity> groupList = xmlDao.loadAll("Group");
        for (XMLEntity group : groupList) {
            if (group.isPropertyNull(CUSTOMER_SEARCH_MODE_PROP_NAME)) {
                // getOrCreateProperty lets the value be set whether or not the property node
                // already exists.
                group.getOrCreateProperty(CUSTOMER_SEARCH_MODE_PROP_NAME).setStringValue("ALL");
                // Groups that already have a mode are not saved, so running the script again
                // changes nothing.
                xmlDao.update(group);
            }
        }
    }
}
