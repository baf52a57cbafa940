/*
 * Sets up medical analysis types. On a replicating RMS it only registers MedicalAnalysisType for
 * forced replication. Otherwise it saves twelve MedicalAnalysisType entities, each with an id from
 * Guid.named on its message's resource id, a name in the current localization, an integer duration
 * and a string code from "1" to "12".
 */
package resto.db.upgrade.script.v4_0;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;
import resto.localization.generated.RestoDbSetupResources;

public class AddMedicalBooksUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {

        if (isReplicatingRMS()) {
            // This branch creates no entities; the class is only registered for forced
            // replication.
            addForcedReplicationClass("MedicalAnalysisType");
        } else {
            createEntityAnalysisType(RestoDbSetupResources.DbSetup_MedicalAnalysis_Certification, 24, "1");
            createEntityAnalysisType(RestoDbSetupResources.DbSetup_MedicalAnalysis_Therapist, 12, "2");
            createEntityAnalysisType(RestoDbSetupResources.DbSetup_MedicalAnalysis_Dentist, 12, "3");
            createEntityAnalysisType(RestoDbSetupResources.DbSetup_MedicalAnalysis_Otorhinolaryngologist, 12, "4");
            createEntityAnalysisType(RestoDbSetupResources.DbSetup_MedicalAnalysis_Fluorography, 12, "5");
            // Several types are given a duration of 0, including the typhoid, intestinal
            // infection, aureus and measles vaccination entries.
            createEntityAnalysisType(RestoDbSetupResources.DbSetup_MedicalAnalysis_Typhoid, 0, "6");
            createEntityAnalysisType(RestoDbSetupResources.DbSetup_MedicalAnalysis_IntestinalInfection, 0, "7");
            createEntityAnalysisType(RestoDbSetupResources.DbSetup_MedicalAnalysis_Dermatovenerologist, 6, "8");
            createEntityAnalysisType(RestoDbSetupResources.DbSetup_MedicalAnalysis_Helminthes, 12, "9");
            createEntityAnalysisType(RestoDbSetupResources.DbSetup_MedicalAnalysis_Aureus, 0, "10");
            createEntityAnalysisType(RestoDbSetupResources.DbSetup_MedicalAnalysis_VaccinationMeasles, 0, "11");
            createEntityAnalysisType(RestoDbSetupResources.DbSetup_MedicalAnalysis_VaccinationDiphtheria, 120, "12");
        }
    }

        private void createEntityAnalysisType(LocalizedMessages medicalType, int duration, String code) {
            // The id comes from the resource id, not from the localized text, so it does not
            // depend on the current language.
            XMLEntity entity = XMLEntity.newEntity("MedicalAnalysisType", Guid.named(medicalType.getResId()));
            entity.createProperty("name").setStringValue(LocalizationUtil.getMessage(medicalType));
            entity.createProperty("duration").setIntValue(duration);
            entity.createProperty("code").setStringValue(code);
            // Each entity is saved on its own as soon as it is built, inside the creating call.
            getXmlDao().save(entity);
        }
    }
