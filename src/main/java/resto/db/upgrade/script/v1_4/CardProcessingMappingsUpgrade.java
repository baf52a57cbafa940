/*
 * Moves five payment-processing mapping classes from group-keyed to point-of-sale-keyed maps. It
 * first builds one group-to-point map from the Group and PointOfSale entities, preferring a point
 * flagged isMainCash. Then, for each class, it rewrites groupToDevice into pointToDevice and
 * groupToSettings into pointToSettings. The map is built once, before any mapping is touched, and
 * is only read afterwards.
 */
package resto.db.upgrade.script.v1_4;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.utils.log4j.RestoLogger;

/**
 * Скрипт переводит обработчики платежей на привязку к точкам вместо групп
 */
public class CardProcessingMappingsUpgrade extends UpgradeScript {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();
        final Map<Guid, Guid> groupToPos = getGroupIdToPosIdMap(dao);

        upgradeForClass(dao, groupToPos, "PlastekMapping");
        upgradeForClass(dao, groupToPos, "HoistMapping");
        upgradeForClass(dao, groupToPos, "EpitomeMapping");
        upgradeForClass(dao, groupToPos, "EdelweissMapping");
        upgradeForClass(dao, groupToPos, "PulsarMapping");
    }

    /**
     * Произвести преобразования групп в точки продажи для конкретного класса платежной системы.
     */
    private static void upgradeForClass(XMLEntityDao dao, Map<Guid, Guid> groupToPos, String className) {
        // Each class gets two passes. Each pass reloads the entities, so a mapping with both
        // properties is updated twice and the second pass sees the first pass's saved result.
        updateGroupSettings(dao, groupToPos, className, "groupToDevice", "pointToDevice");
        updateGroupSettings(dao, groupToPos, className, "groupToSettings", "pointToSettings");
    }

    /**
     * Заменить Guid групп маппингов в указанном поле на Guid точек для всех объектов указанного типа.
     * Поле groupToDevice удалить, создав pointToDevice с данными из него
     * Поле groupToSettings удалить, создав pointToSettings с данными из него
     */
    private static void updateGroupSettings(XMLEntityDao dao, Map<Guid, Guid> groupToPos, String className,
                                            String oldPropertyName, String newPropertyName) {
        for (XMLEntity mapping : dao.loadAll(className)) {
            boolean updated = false;
            // The local name is reused for both target properties; it holds whichever new map this
            // pass builds.
            Map<XMLValue, XMLValue> pointToDevice = Maps.newHashMap();

            final XMLValue groupToDevice = mapping.tryGetProperty(oldPropertyName);
            if (groupToDevice != null) {
                for (Map.Entry<XMLValue, XMLValue> entry : groupToDevice.getMapValue().entrySet()) {
                    final Guid groupId = entry.getKey().getGuidValue();
                    // A group with no resolved point is logged and left out. Its entry is lost,
                    // because the old property is deleted below anyway.
                    if (groupToPos.containsKey(groupId)) {
                        // The new key is a "k" element holding the point's Guid, and the old value
                        // element is reused unchanged.
                        final XMLValue posIdValue = XMLValue.newEmptyValue("k");
                        posIdValue.setGuidValue(groupToPos.get(groupId));

                        final XMLValue value = entry.getValue();
                        pointToDevice.put(posIdValue, value);
                    } else {
                        LOG.error.format("Cannot upgrade %s from %s with id %s. Appropriate pos is not found for group %s",
                                oldPropertyName, className, mapping.getId(), groupId);
                    }
                }

                // The old property is deleted whenever it existed, even if no entry converted, so
                // the entity is still saved.
                mapping.tryDeleteProperty(oldPropertyName);
                updated = true;
            }

            // The new property is created only with at least one converted entry; an empty or
            // fully unresolved old map leaves neither property.
            if (!pointToDevice.isEmpty()) {
                mapping.createProperty(newPropertyName).setMapValue(pointToDevice);
                updated = true;
            }

            if (updated) {
                dao.update(mapping);
            }
        }
    }

    /**
     * Получить для каждой группы привязку к точке продажи.
     * Приоритет отдается точкам продажи, которые являются основными кассами.
     */
    private static Map<Guid, Guid> getGroupIdToPosIdMap(@NotNull XMLEntityDao dao) {
        final Map<Guid, Guid> groupToPos = Maps.newHashMap();
        final Set<Guid> mainCashIds = Sets.newHashSet();
        for (XMLEntity pos : dao.loadAll("PointOfSale")) {
            final XMLValue mainCashProp = pos.tryGetProperty("isMainCash");
            // A point with no isMainCash property counts as not a main cash desk.
            if (mainCashProp != null && mainCashProp.getBooleanValue()) {
                mainCashIds.add(pos.getId());
            }
        }

        for (XMLEntity group : dao.loadAll("Group")) {
            final XMLValue pointsOfSale = group.tryGetProperty("pointsOfSale");
            if (pointsOfSale != null) {
                Guid relatedPosId = null;
                for (XMLValue posId : pointsOfSale.getCollectionValue()) {
                    final Guid guid = posId.getGuidValue();
                    // The first listed point is the fallback, and a main-cash point overrides it
                    // and ends the scan. For example, [A, B, C] with B marked main gives B, and
                    // with none marked gives A.
                    if (relatedPosId == null) {
                        relatedPosId = guid;
                    }
                    if (mainCashIds.contains(guid)) {
                        relatedPosId = guid;
                        break;
                    }
                }
                // A group with an empty pointsOfSale list gets no entry, so its mappings are
                // logged as unresolved.
                if (relatedPosId != null) {
                    groupToPos.put(group.getId(), relatedPosId);
                }
            }
        }
        return groupToPos;
    }
}
