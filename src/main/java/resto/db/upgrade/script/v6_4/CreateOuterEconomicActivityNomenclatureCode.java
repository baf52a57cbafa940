/*
 * Ensures that four predefined OuterEconomicActivityNomenclatureCode entities exist, each under a
 * fixed GUID from PredefinedGuids. On a replicating RMS the script creates nothing: it only marks
 * three entity classes for forced replication and returns. Elsewhere each code gets the same
 * steps: look it up by GUID, and only when it is absent build a new entity with a localized name,
 * the spaced code string and isMarked set to true, then save it. Because an existing entity is
 * skipped rather than rewritten, running the script again adds no duplicates and keeps any edited
 * names or flags.
 */
package resto.db.upgrade.script.v6_4;

import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

public class CreateOuterEconomicActivityNomenclatureCode extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        // The early return makes the two modes exclusive: a replicating RMS gets no locally
        // created codes here and receives them only through the forced replication requested
        // below.
        if (isReplicatingRMS()) {
            // установка повторной репликации OuterEconomicActivityNomenclatureCode
            addForcedReplicationClass("OuterEconomicActivityNomenclatureCode");
            // установка повторной репликации связанных сущностей
            addForcedReplicationClass("ProductGroup");
            addForcedReplicationClass("Product");
            return;
        }
        final XMLEntityDao dao = getXmlDao();
        // The four GUIDs are read once up front so that each lookup and its matching newEntity
        // call use the same id.
        final Guid code100Id = PredefinedGuids.OUTER_ECONOMIC_ACTIVITY_CODE_2402_10_000_0.getId();
        final Guid code201Id = PredefinedGuids.OUTER_ECONOMIC_ACTIVITY_CODE_2402_20_100_0.getId();
        final Guid code209Id = PredefinedGuids.OUTER_ECONOMIC_ACTIVITY_CODE_2402_20_900_0.getId();
        final Guid code900Id = PredefinedGuids.OUTER_ECONOMIC_ACTIVITY_CODE_2402_90_000_0.getId();

        // tryLoad returning null is the only trigger for creation, so an entity that already
        // exists under this GUID is left exactly as it is.
        if (dao.tryLoad("OuterEconomicActivityNomenclatureCode", code100Id) == null) {
            final XMLEntity code100Entity = XMLEntity.newEntity("OuterEconomicActivityNomenclatureCode", code100Id);
            // The name is stored with both the message text and its resource id, so the
            // localizable property keeps a link to the resource key as well as the text.
            code100Entity.createOrUpdateLocalizableProperty("name", LocalizationUtil
                            .getMessage(RestoServerResources.OuterEconomicActivityNomenclatureCode_2402_10_000_0),
                    RestoServerResources.OuterEconomicActivityNomenclatureCode_2402_10_000_0.getResId());
            // outerEanCode holds the code as a string with its spaces kept, for example "2402 10
            // 000 0", not as a number.
            XMLValue code = code100Entity.createProperty("outerEanCode");
            code.setStringValue("2402 10 000 0");
            XMLValue isMarked = code100Entity.createProperty("isMarked");
            isMarked.setBooleanValue(true);
            dao.save(code100Entity);
        }
        // This block and the two that follow repeat the first one with a different GUID, resource
        // key and code string, so a change to the entity's layout has to be made in all four
        // places.
        if (dao.tryLoad("OuterEconomicActivityNomenclatureCode", code201Id) == null) {
            final XMLEntity code201Entity = XMLEntity.newEntity("OuterEconomicActivityNomenclatureCode", code201Id);
            code201Entity.createOrUpdateLocalizableProperty("name", LocalizationUtil
                            .getMessage(RestoServerResources.OuterEconomicActivityNomenclatureCode_2402_20_100_0),
                    RestoServerResources.OuterEconomicActivityNomenclatureCode_2402_20_100_0.getResId());
            XMLValue code = code201Entity.createProperty("outerEanCode");
            code.setStringValue("2402 20 100 0");
            XMLValue isMarked = code201Entity.createProperty("isMarked");
            isMarked.setBooleanValue(true);
            dao.save(code201Entity);
        }
        if (dao.tryLoad("OuterEconomicActivityNomenclatureCode", code209Id) == null) {
            final XMLEntity code209Entity = XMLEntity.newEntity("OuterEconomicActivityNomenclatureCode", code209Id);
            code209Entity.createOrUpdateLocalizableProperty("name", LocalizationUtil
                            .getMessage(RestoServerResources.OuterEconomicActivityNomenclatureCode_2402_20_900_0),
                    RestoServerResources.OuterEconomicActivityNomenclatureCode_2402_20_900_0.getResId());
            XMLValue code = code209Entity.createProperty("outerEanCode");
            code.setStringValue("2402 20 900 0");
            XMLValue isMarked = code209Entity.createProperty("isMarked");
            isMarked.setBooleanValue(true);
            dao.save(code209Entity);
        }
        if (dao.tryLoad("OuterEconomicActivityNomenclatureCode", code900Id) == null) {
            final XMLEntity code900Entity = XMLEntity.newEntity("OuterEconomicActivityNomenclatureCode", code900Id);
            code900Entity.createOrUpdateLocalizableProperty("name", LocalizationUtil
                            .getMessage(RestoServerResources.OuterEconomicActivityNomenclatureCode_2402_90_000_0),
                    RestoServerResources.OuterEconomicActivityNomenclatureCode_2402_90_000_0.getResId());
            XMLValue code = code900Entity.createProperty("outerEanCode");
            code.setStringValue("2402 90 000 0");
            XMLValue isMarked = code900Entity.createProperty("isMarked");
            isMarked.setBooleanValue(true);
            dao.save(code900Entity);
        }
    }
}
