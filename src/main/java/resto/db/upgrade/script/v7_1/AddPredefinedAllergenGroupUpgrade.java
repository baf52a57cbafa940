/*
 * Writes fourteen predefined AllergenGroup entities, each with a fixed GUID, a code from 1 to 14
 * stored as text and a localized name, and then, on a replicating RMS, marks the class for forced
 * replication. Every group is built by createAllergenGroup and written with saveOrUpdate; because
 * the GUIDs are fixed, a rerun targets the same fourteen entities.
 */
package resto.db.upgrade.script.v7_1;

import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;
import resto.localization.generated.RestoDbSetupResources;

public class AddPredefinedAllergenGroupUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        
        // Each block reuses id and allergenGroup; the GUID, the code and the resource must name
        // the same allergen, because nothing here checks that they match.
        Guid id = PredefinedGuids.ALLERGEN_GROUP_1_CELERY.getId(); 
        XMLEntity allergenGroup = createAllergenGroup(id, "1", RestoDbSetupResources.DbSetup_AllergenGroup_1_Celery);
        dao.saveOrUpdate(allergenGroup);

        id = PredefinedGuids.ALLERGEN_GROUP_2_CEREALS.getId();
        allergenGroup = createAllergenGroup(id, "2", RestoDbSetupResources.DbSetup_AllergenGroup_2_Cereals);
        dao.saveOrUpdate(allergenGroup);

        id = PredefinedGuids.ALLERGEN_GROUP_3_CRUSTACEANS.getId(); 
        allergenGroup = createAllergenGroup(id, "3", RestoDbSetupResources.DbSetup_AllergenGroup_3_Crustaceans);
        dao.saveOrUpdate(allergenGroup);

        id = PredefinedGuids.ALLERGEN_GROUP_4_EGGS.getId(); 
        allergenGroup = createAllergenGroup(id, "4", RestoDbSetupResources.DbSetup_AllergenGroup_4_Eggs);
        dao.saveOrUpdate(allergenGroup);

        id = PredefinedGuids.ALLERGEN_GROUP_5_FISH.getId(); 
        allergenGroup = createAllergenGroup(id, "5", RestoDbSetupResources.DbSetup_AllergenGroup_5_Fish);
        dao.saveOrUpdate(allergenGroup);

        id = PredefinedGuids.ALLERGEN_GROUP_6_LUPIN.getId(); 
        allergenGroup = createAllergenGroup(id, "6", RestoDbSetupResources.DbSetup_AllergenGroup_6_Lupin);
        dao.saveOrUpdate(allergenGroup);

        id = PredefinedGuids.ALLERGEN_GROUP_7_MILK.getId();
        allergenGroup = createAllergenGroup(id, "7", RestoDbSetupResources.DbSetup_AllergenGroup_7_Milk);
        dao.saveOrUpdate(allergenGroup);

        id = PredefinedGuids.ALLERGEN_GROUP_8_MOLLUSCS.getId();
        allergenGroup = createAllergenGroup(id, "8", RestoDbSetupResources.DbSetup_AllergenGroup_8_Molluscs);
        dao.saveOrUpdate(allergenGroup);

        id = PredefinedGuids.ALLERGEN_GROUP_9_MUSTARD.getId();
        allergenGroup = createAllergenGroup(id, "9", RestoDbSetupResources.DbSetup_AllergenGroup_9_Mustard);
        dao.saveOrUpdate(allergenGroup);

        // Code 10 is the first two-digit value; codes are strings, so they hold text, not numbers.
        id = PredefinedGuids.ALLERGEN_GROUP_10_TREENUTS.getId();
        allergenGroup = createAllergenGroup(id, "10", RestoDbSetupResources.DbSetup_AllergenGroup_10_TreeNuts);
        dao.saveOrUpdate(allergenGroup);

        id = PredefinedGuids.ALLERGEN_GROUP_11_PEANUTS.getId();
        allergenGroup = createAllergenGroup(id, "11", RestoDbSetupResources.DbSetup_AllergenGroup_11_Peanuts);
        dao.saveOrUpdate(allergenGroup);

        id = PredefinedGuids.ALLERGEN_GROUP_12_SESAMESEEDS.getId();
        allergenGroup = createAllergenGroup(id, "12", RestoDbSetupResources.DbSetup_AllergenGroup_12_SesameSeeds);
        dao.saveOrUpdate(allergenGroup);

        id = PredefinedGuids.ALLERGEN_GROUP_13_SOYBEANS.getId();
        allergenGroup = createAllergenGroup(id, "13", RestoDbSetupResources.DbSetup_AllergenGroup_13_Soybeans);
        dao.saveOrUpdate(allergenGroup);

        // This is the last block; another group would need its own predefined GUID, code and
        // resource, written the same way.
        id = PredefinedGuids.ALLERGEN_GROUP_14_SULPHURDIOXIDEANDSULPHITES.getId();
        allergenGroup = createAllergenGroup(id, "14", RestoDbSetupResources.DbSetup_AllergenGroup_14_SulphurDioxideAndSulphites);
        dao.saveOrUpdate(allergenGroup);

        // Forced replication is requested only after all fourteen writes; other servers just keep
        // the local saves.
        if (isReplicatingRMS()) {
            addForcedReplicationClass("AllergenGroup");
        }
    }

    /**
     * Builds an entity without saving it: type AllergenGroup with the given id, code as a string
     * property, and name as a localizable property holding the resolved message text together with
     * its resource id, for example code 7 with the milk message.
     */
    private static XMLEntity createAllergenGroup(Guid id, String code, LocalizedMessages name) {
        XMLEntity result = XMLEntity.newEntity("AllergenGroup", id);
        result.getOrCreateProperty("code", code);
        result.createOrUpdateLocalizableProperty("name", LocalizationUtil.getMessage(name), name.getResId());
        return result;
    }
}
