package resto.db.upgrade.script.v3_2;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/**
 * Поле "addr" в агентах может содержать адрес в формате: "http://serverId:port".
 * Заменяем такой адрес на serverId.
 */
public class ReplaceAgentUrlWithAgentAddress extends UpgradeScript {

    private static final String ADDRESS_FIELD_NAME = "addr";
    private static final String AGENT_ENTITY_NAME = "Agent";
    private static final Pattern URL_PATTERN = Pattern.compile("http://(.*):\\d+");

    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao xmlDao = getXmlDao();
        List<XMLEntity> agents = xmlDao.loadAll(AGENT_ENTITY_NAME);
        List<XMLEntity> updatedAgents = Lists.newArrayList();
        for (XMLEntity agent : agents) {
            XMLValue addressXml = agent.tryGetProperty(ADDRESS_FIELD_NAME);
            if (addressXml == null || addressXml.isNull()) {
                continue;
            }
            String address = addressXml.getStringValue();
            Matcher urlMatcher = URL_PATTERN.matcher(address);
            if (!urlMatcher.find()) {
                continue;
            }
            // Only matched agents are collected, so updateAll writes back just the changed
            // entities.
            addressXml.setStringValue(urlMatcher.group(1));
            updatedAgents.add(agent);
        }
        xmlDao.updateAll(updatedAgents);
    }
}
