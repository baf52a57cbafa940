/*
 * Repairs OrderType entities whose ids are keys in FixEmptyOrderTypesInfoContainer's fix-info map,
 * then keeps at most one active default order type per order service type. runUpgradeScript first
 * calls fixEmptyOrderTypes, whose returned ids (order types that had no orderServiceType) become
 * the last tie-breaker in fixDefaultsForServiceType. Both steps add the entities they change to
 * one shared set, and save writes that set at the end. The order of the steps matters: the
 * grouping in the second step reads the orderServiceType values that the first step filled in.
 */
package resto.db.upgrade.script.v4_3;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.db.upgrade.script.v4_3.emptyOrderTypesFixing.FixEmptyOrderTypesInfoContainer;
import resto.db.upgrade.script.v4_3.emptyOrderTypesFixing.FixEmptyOrderTypesInfoContainer.OrderTypeFixInfo;

public class FixEmptyOrderTypesUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {

        FixEmptyOrderTypesInfoContainer fixInfoContainer = new FixEmptyOrderTypesInfoContainer();

        XMLEntityDao xmlDao = getXmlDao();
        List<XMLEntity> xmlOrderTypes = xmlDao.loadAll("OrderType");
        // Sized for the worst case, where every loaded order type needs saving.
        Set<XMLEntity> xmlEntitiesToSave = Sets.newHashSetWithExpectedSize(xmlOrderTypes.size());

        //fix empty order types with name and serviceOrderType = null
        Set<Guid> actuallyEmptyOrderTypeIds = fixEmptyOrderTypes(fixInfoContainer, xmlOrderTypes, xmlEntitiesToSave);
        //fix default order types
        fixDefaultsForServiceType(fixInfoContainer, xmlOrderTypes, actuallyEmptyOrderTypeIds, xmlEntitiesToSave);

        //save all changes
        save(xmlDao, xmlEntitiesToSave);
    }

    /**
     * Touches only order types whose id is in the container's map. It fills an empty custom name
     * together with both resource ids, fills an empty orderServiceType and records that id, and
     * turns a null defaultForServiceType into false. It returns the recorded ids.
     */
    private Set<Guid> fixEmptyOrderTypes(FixEmptyOrderTypesInfoContainer fixInfoContainer, Collection<XMLEntity> xmlOrderTypes, Set<XMLEntity> xmlEntitiesToSave) {
        Set<Guid> actuallyEmptyOrderTypeIds = Sets.newHashSet();

        Map<Guid, OrderTypeFixInfo> orderTypeFixInfos = fixInfoContainer.getOrderTypeFixInfosMap();
        // Pairs each loaded stub entity with its fix info; ids not in the map are ignored
        // entirely.
        Map<XMLEntity, OrderTypeFixInfo> xmlOrderTypeFixInfos = xmlOrderTypes.stream()
                .filter(xot -> orderTypeFixInfos.containsKey(xot.getId()))
                .collect(Collectors.toMap(xot -> xot, xot -> orderTypeFixInfos.get(xot.getId())));

        for (Map.Entry<XMLEntity, OrderTypeFixInfo> entry : xmlOrderTypeFixInfos.entrySet()) {
            XMLEntity xmlOrderType = entry.getKey();
            OrderTypeFixInfo orderTypeFixInfo = entry.getValue();

            //set orderType name
            XMLValue xmlLocalizableName = xmlOrderType.getOrCreateProperty("name");
            // getOrCreateProperty creates the property when it is missing, so an order type with
            // no name at all also gets one.
            XMLValue xmlCustomValue = xmlLocalizableName.getOrCreateProperty("customValue");
            String xmlCustomName = xmlCustomValue.getStringValue();

            boolean nameIsEmpty = StringUtils.isEmpty(xmlCustomName);
            if (nameIsEmpty) {
                xmlCustomValue.setStringValue(orderTypeFixInfo.getName());
                // Both the default and the current resource id get the stub's name resource id, so
                // the localized name resolves the same either way.
                xmlLocalizableName.getOrCreateProperty("defaultResourceId").setStringValue(orderTypeFixInfo.getNameResId());
                xmlLocalizableName.getOrCreateProperty("currentResourceId").setStringValue(orderTypeFixInfo.getNameResId());
                xmlEntitiesToSave.add(xmlOrderType);
            }

            //set orderServiceType
            XMLValue xmlOrderServiceType = xmlOrderType.getOrCreateProperty("orderServiceType");
            String xmlOrderServiceTypeString = xmlOrderServiceType.getStringValue();

            if (StringUtils.isEmpty(xmlOrderServiceTypeString)) {
                // Only types that had no service type before this script are recorded;
                // fixDefaultsForServiceType uses this set to tell them apart from ones that
                // already had a value.
                actuallyEmptyOrderTypeIds.add(xmlOrderType.getId());

                // The service type is looked up from the stub's name resource id through the
                // container.
                xmlOrderServiceType.setStringValue(fixInfoContainer
                        .getOrderServiceTypeMember(orderTypeFixInfo.getNameResId()));

                xmlEntitiesToSave.add(xmlOrderType);
            }

            //set default value (null -> false) for defaultForServiceType property if needed
            XMLValue defaultForServiceType = xmlOrderType.tryGetProperty("defaultForServiceType");
            // Only an existing property holding null is changed; a missing property is left
            // missing.
            if (defaultForServiceType != null && defaultForServiceType.getValueOfType(Boolean.class) == null) {
                defaultForServiceType.setBooleanValue(false);
                xmlEntitiesToSave.add(xmlOrderType);
            }

        }

        if (!actuallyEmptyOrderTypeIds.isEmpty()) {
            log().warn.format("%d order types have been considered empty: %s",
                    actuallyEmptyOrderTypeIds.size(),
                    actuallyEmptyOrderTypeIds);
        }
        return actuallyEmptyOrderTypeIds;
    }

    /**
     * Groups non-deleted order types with a non-empty orderServiceType by that value. In each
     * group with two or more defaults, it keeps one, sets every other one to false and adds those
     * to the save set.
     */
    private void fixDefaultsForServiceType(FixEmptyOrderTypesInfoContainer fixInfoContainer, Collection<XMLEntity> xmlOrderTypes, Collection<Guid> actuallyEmptyOrderTypeIds, Collection<XMLEntity> xmlEntitiesToSave) {
        Map<Guid, OrderTypeFixInfo> orderTypeFixInfos = fixInfoContainer.getOrderTypeFixInfosMap();
        Map<String, List<XMLEntity>> xmlOrderTypesByOrderServiceTypes = xmlOrderTypes.stream()
                .filter(xot -> !xot.isDeleted() &&
                        xot.hasProperty("orderServiceType") &&
                        StringUtils.isNotEmpty(xot.getOrCreateProperty("orderServiceType").getStringValue()))
                .collect(Collectors.groupingBy(xot -> xot.getOrCreateProperty("orderServiceType").getStringValue()));

        for (Map.Entry<String, List<XMLEntity>> grouping : xmlOrderTypesByOrderServiceTypes.entrySet()) {
            List<XMLEntity> xmlOrderTypesGroup = grouping.getValue();
            // A type counts as default only if the property exists and reads true.
            List<XMLEntity> xmlOrderTypesDefault = xmlOrderTypesGroup.stream()
                    .filter(xot -> xot.hasProperty("defaultForServiceType") &&
                            xot.getOrCreateProperty("defaultForServiceType").getBooleanValue())
                    .collect(Collectors.toList());

            // Groups with zero or one default are already consistent.
            if (xmlOrderTypesDefault.size() <= 1) {
                continue;
            }

            log().warn.format("There're %d active order types marked as default for order service type '%s' in the database. Trying to choose only one.",
                    xmlOrderTypesDefault.size(),
                    grouping.getKey());

            //try to find an order type which we shouldn't mark as non-default
            String orderServiceType = grouping.getKey();
            Guid idToLeaveDefault = null;
            String reason = null;

            //if there's a custom order type (neither the correct one nor a stub), choose it
            Guid correctId = Guid.named(fixInfoContainer.getNameResId(orderServiceType));
            // Every id in the fix-info map is treated as a stub.
            Set<Guid> stubIds = orderTypeFixInfos.keySet();
            Optional<XMLEntity> xmlOrderTypeOrEmpty = xmlOrderTypesDefault.stream()
                    .filter(xot -> !correctId.equals(xot.getId()) && !stubIds.contains(xot.getId()))
                    .findFirst();
            if (xmlOrderTypeOrEmpty.isPresent()) {
                idToLeaveDefault = xmlOrderTypeOrEmpty.get().getId();
                reason = "it looks like a custom order type, created by a human";
            } else if (xmlOrderTypesDefault.stream().anyMatch(xot -> correctId.equals(xot.getId()))) { //if there's an order type with a correct Id, leave it
                idToLeaveDefault = correctId;
                reason = String.format("it has a correct default id %s", correctId);
            } else { //otherwise, let's choose the one which hasn't been empty before fixing
                // The last rule before falling back: prefer a default that already had a service
                // type before fixEmptyOrderTypes ran.
                xmlOrderTypeOrEmpty = xmlOrderTypesDefault.stream()
                        .filter(xot -> !actuallyEmptyOrderTypeIds.contains(xot.getId()))
                        .findFirst();
                if (xmlOrderTypeOrEmpty.isPresent()) {
                    idToLeaveDefault = xmlOrderTypeOrEmpty.get().getId();
                    reason = "it hasn't been \"empty\" at the time of start of the script";
                }
            }

            //if couldn't find any suitable order type, just choose the first one:
            if (idToLeaveDefault == null) {
                // The group has more than one default here, so index 0 exists.
                idToLeaveDefault = xmlOrderTypesDefault.get(0).getId();
                reason = "it's just a first order type in the list";
            }

            log().warn.format("Have chosen order type %s as default for order service type %s because %s.",
                    idToLeaveDefault,
                    grouping.getKey(),
                    reason);

            // Every default except the chosen one is cleared and queued for saving.
            for (XMLEntity xmlOrderType : xmlOrderTypesDefault) {
                if (!idToLeaveDefault.equals(xmlOrderType.getId())) {
                    xmlOrderType.getOrCreateProperty("defaultForServiceType").setBooleanValue(false);
                    xmlEntitiesToSave.add(xmlOrderType);
                }
            }
        }
    }

    /**
     * Writes each collected entity with saveOrUpdate, one call per set element.
     */
    private void save(XMLEntityDao xmlDao, Set<XMLEntity> xmlEntitiesToSave) {
        for (XMLEntity xmlEntityToSave : xmlEntitiesToSave) {
            xmlDao.saveOrUpdate(xmlEntityToSave);
        }
    }

}
