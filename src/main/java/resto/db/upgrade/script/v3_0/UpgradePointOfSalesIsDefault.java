/*
 * Sorts out shared cash registers among the points of sale of non-deleted Groups, keyed on the
 * agentId of each point of sale's cash register. A point of sale whose agent was already used by
 * an earlier group loses its cashRegister link. In a group that does not allow override, later
 * points of sale sharing an agent with an earlier one in the same group also lose the link. In a
 * group that allows override, each point of sale's isDefault is copied from isMainCash. Group
 * order therefore decides which group keeps an agent.
 */
package resto.db.upgrade.script.v3_0;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class UpgradePointOfSalesIsDefault extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        List<XMLEntity> groups = dao.loadAllNotDeleted("Group");

        // usedAgentIds collects agents used by earlier groups; agentIds holds those seen inside
        // the current group and is cleared per group.
        Set<Guid> usedAgentIds = Sets.newHashSet();
        Set<Guid> agentIds = Sets.newHashSet();

        for (XMLEntity group : groups) {
            agentIds.clear();

            XMLValue pointsOfSaleXMLValue = group.tryGetProperty("pointsOfSale");

            // A group without points of sale adds nothing to usedAgentIds.
            if (pointsOfSaleXMLValue == null || pointsOfSaleXMLValue.isNull()) {
                continue;
            }
            XMLValue allowOverrideXMLValue = group.tryGetProperty("allowOverrideFiscalGroupByCookingPlaceType");
            // A missing or null flag leaves allowOverride null, which follows the same path as
            // false.
            Boolean allowOverride;
            if (allowOverrideXMLValue!= null && !allowOverrideXMLValue.isNull()) {
                allowOverride = allowOverrideXMLValue.getBooleanValue();
            } else {
                allowOverride = null;
            }

            Boolean clearPosesWhenAllowOverrideIsFalse = null;
            for (XMLValue pointOfSale : pointsOfSaleXMLValue.getCollectionValue()) {
                Guid pointOfSaleId = pointOfSale.getGuidValue();

                if (pointOfSaleId == null) {
                    continue;
                }

                XMLEntity pos = dao.tryLoad(pointOfSaleId);

                if (pos == null) {
                    continue;
                }

                XMLValue cashRegisterProperty = pos.tryGetProperty("cashRegister");

                if (cashRegisterProperty == null || cashRegisterProperty.isNull()) {
                    continue;
                }

                Guid cashRegisterGuid = cashRegisterProperty.getGuidValue();
                // Checks against earlier groups only: clearLink is true and add is false, so a
                // match removes the link and saves the point of sale, while a new agent is not
                // recorded here. cashRegisterGuid is still used below even if the link was just
                // removed.
                checkMonoFR(cashRegisterGuid, pos, usedAgentIds, dao, true, false);

                // In a group that allows override, agents are recorded without clearing links, so
                // several points of sale in one group may keep the same agent.
                if ((allowOverride != null && allowOverride) || (clearPosesWhenAllowOverrideIsFalse != null && !clearPosesWhenAllowOverrideIsFalse)) {
                    if (allowOverride) {
                        processMultyFR(pos, dao);
                        checkMonoFR(cashRegisterGuid, pos, agentIds, dao, false, true);
                    }
                    continue;
                }
                // Within a group, the first point of sale with a given agent records it and keeps
                // its link, while later ones with that agent lose theirs. For example, if A and B
                // both use agent X, A adds X and B loses its cashRegister.
                checkMonoFR(cashRegisterGuid, pos, agentIds, dao, true, true);
            }
            // This runs only after the whole group, so points of sale in the same group are never
            // matched against each other through usedAgentIds.
            usedAgentIds.addAll(agentIds);
        }
    }

    /**
     * Loads the cash register and reads its agentId, returning early when either is missing. If
     * the agent is already in agentIds and clearLink is set, the cashRegister property is removed
     * and the point of sale saved. If the agent is absent and add is set, it is recorded.
     */
    private static void checkMonoFR(Guid cashRegisterId, XMLEntity pos, Set<Guid> agentIds, XMLEntityDao dao, boolean clearLink, boolean add) {
        XMLEntity cashRegister = dao.tryLoad(cashRegisterId);
        if (cashRegister == null) {
            return;
        }
        XMLValue agentId = cashRegister.tryGetProperty("agentId");
        if (agentId == null || agentId.isNull()) {
            return;
        }
        Guid id = agentId.getGuidValue();
        if (agentIds.contains(id)) {
            if (clearLink) {
                pos.tryDeleteProperty("cashRegister");
                dao.update(pos);
            }
        } else if (add) {
            agentIds.add(id);
        }
    }

    private static void processMultyFR(XMLEntity pos, XMLEntityDao dao) {
        XMLValue isMainCash = pos.tryGetProperty("isMainCash");
        // isDefault is created before the isMainCash check, but this method only saves the point
        // of sale when isMainCash exists.
        XMLValue isDefault = pos.getOrCreateProperty("isDefault");
        if (isMainCash == null) {
            return;
        }
        isDefault.setBooleanValue(isMainCash.getBooleanValue());
        dao.update(pos);
    }
}
