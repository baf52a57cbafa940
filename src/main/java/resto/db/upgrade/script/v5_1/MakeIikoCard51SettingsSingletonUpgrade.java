/*
 * Folds any number of old IikoCard51Settings entities into one settings entity with a predefined
 * id. Outside a replicating RMS, the not-deleted old entities are read into shared sets and maps
 * keyed by department and by related type. Then every old entity except the singleton is marked
 * deleted. Finally a singleton is built from the merged data, but only if none is stored yet.
 * Values are gathered in sets, so a field is carried over only when all sources agree; conflicting
 * values become empty or null and a warning is logged.
 */
package resto.db.upgrade.script.v5_1;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import resto.brand.out.BrandInfo;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/**
 * Переводит на новый вид настроечный объект iikoCard5.1
 * В случае RMS-репликации удаляет все IikoCard51Settings, создание нового отдается on master самой реплкации
 * В локальной версии генерируется XMLEntity на основе всех имеющихся IikoCard51Settings
 */
public class MakeIikoCard51SettingsSingletonUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        // Only not-deleted entities feed both the merge and the replicating branch.
        List<XMLEntity> iikoCard51Settings = dao.loadAllNotDeleted("IikoCard51Settings");
        // A replicating RMS only marks the old not-deleted settings deleted and builds nothing
        // here.
        if (isReplicatingRMS()) {
            addForcedReplicationClass("IikoCard51Settings");
            addForcedReplicationClass("IikoCard51PaymentType");
            deleteAllExistingSettings(dao, iikoCard51Settings);
            return;
        }

        // With no old settings at all, the singleton gets the legacy cloud URL and empty maps, so
        // it starts disabled.
        if (iikoCard51Settings.isEmpty()) {
            log().info("No existing IikoCard51Settings found: creating brand new one.");
            dao.save(createIikoCard51SettingsSingleton(BrandInfo.CLOUD_API_LEGACY_URL, Maps.<XMLValue, XMLValue>newHashMap(), Maps.<XMLValue, XMLValue>newHashMap()));
            return;
        }

        Set<String> allHosts = Sets.newHashSet();
        Map<Guid, Set<String>> allAddresses = Maps.newHashMap();
        Map<Guid, Set<String>> allPasswords = Maps.newHashMap();
        Map<Guid, Map<Guid, MarketingCampaign>> allMarketingCampaignsByRelatedType = Maps.newHashMap();

        // Each old entity contributes its main address, its per-department POS addresses and
        // passwords, and its campaigns.
        for (XMLEntity settings : iikoCard51Settings) {
            if (Objects.equals(settings.getId(), PredefinedGuids.IIKOCARD51_SETTINGS.getId())) {
                continue; // Синглтон уже в новом виде, в сборе старых настроек не участвует.
            }
            // Мы проиграем все настройки - соберем какие есть MA, какие адреса основного сервера.

            allHosts.add(settings.getProperty("mainServerAddress").getStringValue());
            final Guid relatedTypeId = settings.getProperty("relatedType").getGuidValue();
            Map<XMLValue, XMLValue> departmentSpecificSettings = settings.getProperty("departmentSpecific").getMapValue();

            for (Map.Entry<XMLValue, XMLValue> keyValue : departmentSpecificSettings.entrySet()) {
                Guid departmentId = keyValue.getKey().getGuidValue();
                XMLValue departmentSpecific = keyValue.getValue();

                // One set is kept per department across all old entities. Because sets drop
                // duplicates, two entities with the same address leave a single element.
                Set<String> departmentPosAddresses = allAddresses.computeIfAbsent(departmentId, k -> Sets.newHashSet());
                departmentPosAddresses.add(departmentSpecific.getProperty("posServerAddress").getStringValue());

                Set<String> departmentPosPasswords = allPasswords.computeIfAbsent(departmentId, k -> Sets.newHashSet());
                departmentPosPasswords.add(departmentSpecific.getProperty("password").getStringValue());

                // Campaigns are grouped by the related type of the old settings object, not by
                // department. Campaigns of the same type from several departments and entities
                // therefore merge into one map.
                final Map<Guid, MarketingCampaign> relatedTypeMarketingCampaigns = allMarketingCampaignsByRelatedType.computeIfAbsent(relatedTypeId, pType -> Maps.newHashMap());
                final List<XMLValue> campaigns = departmentSpecific.getProperty("marketingCampaigns").getCollectionValue();

                for (XMLValue mc : campaigns) {
                    Guid mcId = mc.getProperty("id").getGuidValue();
                    boolean isApplicable = mc.getProperty("isApplicable").getBooleanValue();
                    String name = mc.getProperty("name").getStringValue();

                    // The first occurrence fixes the name. Applicability is OR-ed, so a campaign
                    // that is false in one department and true in another ends up true.
                    final MarketingCampaign existing = relatedTypeMarketingCampaigns.computeIfAbsent(mcId, pTypeId -> new MarketingCampaign(mcId, name, isApplicable));
                    existing.setApplicable(existing.isApplicable() || isApplicable);
                }
            }
        }
        // Все старые настройки удаляем но только после того, как мы все в них посмотрели!
        List<XMLEntity> allIikoCard51Settings = dao.loadAll("IikoCard51Settings");
        // Works on the loadAll result rather than on the not-deleted list read earlier; the
        // singleton is skipped inside.
        deleteAllExistingSettings(dao, allIikoCard51Settings);

        // If a singleton already exists, the merged data is discarded and nothing is saved.
        XMLEntity settingsSingleton = dao.tryLoad(PredefinedGuids.IIKOCARD51_SETTINGS.getId());
        if (settingsSingleton == null) {
            // Значит его никто еще не замечал, мы создадим и засунем все туда.

            String mainHostAddress;
            // Exactly one distinct main address is kept. Several addresses give an empty string
            // and a warning.
            if (allHosts.size() == 1)
                mainHostAddress = Iterables.getOnlyElement(allHosts);
            else {
                mainHostAddress = "";
                log().warn.format("There are several main addresses: %s. Can not choose single.", StringUtils.join(allHosts.toArray(), ','));
            }

            Map<XMLValue, XMLValue> departmentSpecificSettings = Maps.newHashMap();
            for (Map.Entry<Guid, Set<String>> x : allAddresses.entrySet()) {
                // По адресам раскладываем
                Guid departmentId = x.getKey();
                // Each map entry is a key element k, typed as Department and holding the
                // department id, plus a value element v that is filled below.
                XMLValue departmentKey = XMLValue.fromInnerXmlWithConcreteType(departmentId.toString(), "k", "Department");
                XMLValue departmentValue = XMLValue.newEmptyValue("v");

                // The key comes from allAddresses itself, so this set holds at least one address.
                Set<String> posAddresses = allAddresses.getOrDefault(departmentId, Sets.newHashSet());

                String posServerLocation;
                String posServerAddress;
                // A single address containing localhost means the POS server is on the main cash
                // register, and no address is stored. A single other address is kept as MANUAL.
                // Several addresses give MANUAL with an empty address.
                if (posAddresses.size() == 1 && Iterables.getOnlyElement(posAddresses).contains("localhost")) {
                    posServerLocation = "MAIN_CASH_REGISTER";
                    posServerAddress = null;
                } else if (posAddresses.size() == 1) {
                    posServerLocation = "MANUAL";
                    posServerAddress = Iterables.getOnlyElement(posAddresses);
                } else {
                    posServerLocation = "MANUAL";
                    posServerAddress = "";
                    log().warn.format("There are several different pos addresses for department '%s': %s. Can not choose single.", departmentId, StringUtils.join(posAddresses.toArray(), ','));
                }

                // allPasswords was filled in the same loop as allAddresses, so every department
                // key here has a password set.
                Set<String> posPasswords = allPasswords.getOrDefault(departmentId, Sets.newHashSet());
                XMLValue passwordProperty = departmentValue.createProperty("password");
                // Only a single distinct password is carried over; differing passwords leave it
                // null.
                if (posPasswords.size() == 1) {
                    String posPassword = Iterables.getOnlyElement(posPasswords);
                    passwordProperty.setStringValue(posPassword);
                } else {
                    passwordProperty.makeNull();
                }


                departmentValue.createProperty("posServerLocation").setStringValue(posServerLocation);
                // posServerAddress is written even when it is null, as in the main-cash-register
                // case.
                departmentValue.createProperty("posServerAddress").setStringValue(posServerAddress);
                departmentSpecificSettings.put(departmentKey, departmentValue);
            }

            Map<XMLValue, XMLValue> marketingCampaigns = Maps.newHashMap();
            // Builds one entry per related type. Key k holds the type's guid, and value v holds a
            // collection of i items with id, name and isApplicable.
            for (Map.Entry<Guid, Map<Guid, MarketingCampaign>> entrySet : allMarketingCampaignsByRelatedType.entrySet()) {
                Guid relatedTypeId = entrySet.getKey();
                XMLValue relatedTypeKey = XMLValue.newEmptyValue("k");
                relatedTypeKey.setGuidValue(relatedTypeId);

                Collection<MarketingCampaign> marketingCampaignCollection = entrySet.getValue().values();
                Collection<XMLValue> collectionValue = Lists.newArrayList();
                for (MarketingCampaign mc : marketingCampaignCollection) {
                    XMLValue mcItemValue = XMLValue.newEmptyValue("i");
                    mcItemValue.createProperty("id").setGuidValue(mc.getMarketingCampaignId());
                    mcItemValue.createProperty("name").setStringValue(mc.getName());
                    mcItemValue.createProperty("isApplicable").setBooleanValue(mc.isApplicable());
                    collectionValue.add(mcItemValue);
                }

                XMLValue value = XMLValue.newEmptyValue("v");
                value.setCollectionValue(collectionValue);
                marketingCampaigns.put(relatedTypeKey, value);
            }

            dao.save(createIikoCard51SettingsSingleton(mainHostAddress, departmentSpecificSettings, marketingCampaigns));
        }
    }

    /**
     * Flags each given entity deleted and saves it one at a time. The predefined singleton id is
     * skipped, so the singleton survives both branches.
     */
    private static void deleteAllExistingSettings(XMLEntityDao dao, Iterable<XMLEntity> iikoCard51Settings) {
        for (XMLEntity settings : iikoCard51Settings) {
            if (Objects.equals(settings.getId(), PredefinedGuids.IIKOCARD51_SETTINGS.getId())) {
                continue; // Чистимся, но свой синглтон мы не удаляем!
            }
            settings.setDeleted(true);
            dao.update(settings);
        }
    }

    private static XMLEntity createIikoCard51SettingsSingleton(String mainHostAddress,
                                                               Map<XMLValue, XMLValue> departmentSpecificSettings,
                                                               Map<XMLValue, XMLValue> marketingCampaigns)
    {
        XMLEntity settingsSingleton = XMLEntity.newEntity("IikoCard51Settings", PredefinedGuids.IIKOCARD51_SETTINGS.getId());
        // enabled is true only when at least one department was carried over.
        settingsSingleton.createProperty("enabled").setBooleanValue(departmentSpecificSettings.size() > 0);
        settingsSingleton.createProperty("mainServerAddress").setStringValue(mainHostAddress);
        settingsSingleton.createProperty("departmentSpecific").setMapValue(departmentSpecificSettings);
        settingsSingleton.createProperty("marketingCampaigns").setMapValue(marketingCampaigns);
        // The MQ connection starts on default credentials, with host, login and password
        // explicitly null.
        settingsSingleton.createProperty("useDefaultMqCredentials").setBooleanValue(true);
        settingsSingleton.createProperty("mqHost").makeNull();
        settingsSingleton.createProperty("mqLogin").makeNull();
        settingsSingleton.createProperty("mqPassword").makeNull();
        return settingsSingleton;
    }

    /**
     * Mutable accumulator for one campaign during the merge: the id and name are fixed when the
     * campaign is first seen, and only applicability changes afterwards.
     */
    private class MarketingCampaign {

        private final Guid marketingCampaignId;
        private final String name;
        private boolean isApplicable;

        public MarketingCampaign(Guid marketingCampaignId, String name, boolean isApplicable) {
            this.marketingCampaignId = marketingCampaignId;
            this.name = name;
            this.isApplicable = isApplicable;
        }

        public Guid getMarketingCampaignId() {
            return marketingCampaignId;
        }

        public String getName() {
            return name;
        }

        public boolean isApplicable() {
            return isApplicable;
        }

        public void setApplicable(boolean applicable) {
            isApplicable = applicable;
        }

    }


}
