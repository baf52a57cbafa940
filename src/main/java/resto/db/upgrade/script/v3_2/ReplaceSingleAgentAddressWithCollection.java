/*
 * Converts each Agent's single addr string into an addresses collection that holds that value as
 * its one item. Agents that already have addresses are skipped, so running the script again
 * changes nothing. Each remaining agent is saved even when it had no addr.
 */
package resto.db.upgrade.script.v3_2;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/**
 * Переносит строковое свойство addr Агента в свойство addresses типа коллекция,
 * позволяющее задать несколько адресов.
 */
public class ReplaceSingleAgentAddressWithCollection extends UpgradeScript {

    private static final String OLD_FIELD_NAME = "addr";
    private static final String NEW_FIELD_NAME = "addresses";
    private static final String AGENT_ENTITY_NAME = "Agent";

    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao xmlDao = getXmlDao();
        List<XMLEntity> agents = xmlDao.loadAll(AGENT_ENTITY_NAME);
        List<XMLEntity> updatedAgents = Lists.newArrayList();
        for (XMLEntity agent : agents) {
            if(agent.containsProperty(NEW_FIELD_NAME)) {
                continue;
            }
            XMLValue address = agent.tryGetProperty(OLD_FIELD_NAME);
            // The property is created before addr is checked, so an agent with no addr, or a null
            // addr value, ends up with an addresses property that holds no item.
            XMLValue addresses = agent.createProperty(NEW_FIELD_NAME);
            if(address != null) {
                String addressValue = address.getStringValue();
                if(addressValue != null) {
                    // The collection item is named "i" and keeps the old address text unchanged.
                    XMLValue addressXml = XMLValue.newStringValue("i", addressValue);
                    addresses.setCollectionValue(
                            Arrays.asList(addressXml)
                    );
                }
                // addr is removed once it exists, even when its value was null, so the agent no
                // longer has both fields.
                address.deleteFromParent();
            }
            updatedAgents.add(agent);
        }
        xmlDao.updateAll(updatedAgents);
    }
}
