/*
 * Makes sure Street has a city column and creates the DEFAULT_CITY City entity with a localized
 * name if it is missing. It then assigns that city to every Street row whose city is null and
 * alters the city column through DBUtil. Servers that are neither chain nor standalone RMS also
 * get City and Street queued for forced replication.
 */
package resto.db.upgrade.script.v3_2;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.Pair;

public class CreateDefaultCity extends UpgradeScript {

    /**
     * The single parameter is bound to the default city id, and only null cities are touched, so
     * existing street assignments survive.
     */
    public static final String SET_CITY_TO_STREET = "update Street set city = ? where city is Null";

    @Override
    public void runUpgradeScript() throws Exception {
        // The column is added through createOrAlterTable with a nullable type, so that existing
        // rows can be added first and backfilled afterwards.
        if (!DBUtil.columnExists(getConnection(), "Street", "city")) {
            DBUtil.createOrAlterTable(getConnection(), "Street",
                    new Pair[]{
                            Pair.create("id", "uniqueidentifier not null primary key"),
                            Pair.create("city", "uniqueidentifier null")
                    }
            );
        }

        // The city must exist before the update below, because the update writes its id into
        // Street.
        Guid defaultCityId = createOrGetDefaultCity();

        new QueryBuilder(SET_CITY_TO_STREET, defaultCityId).execute(getConnection());

        // This alter runs after the backfill, by which point the update above has given every
        // Street row that had a null city the default city.
        DBUtil.alterColumnIfExists(getConnection(), "Street", "city", "uniqueidentifier", true);

        if (!isChainOrStandaloneRMS()) {
            addForcedReplicationClass("City");
            addForcedReplicationClass("Street");
        }
    }

    /**
     * The deterministic id from Guid.named means reruns, and AddDefaultCitySetting, resolve the
     * same entity. An existing city keeps its current name.
     */
    private Guid createOrGetDefaultCity() {
        String defaultCityName = LocalizationUtil.getMessage(RestoServerResources.DEFAULT_CITY);
        Guid defaultCityId = Guid.named("DEFAULT_CITY");

        if (getXmlDao().tryLoad(defaultCityId) == null) {
            XMLEntity defaultCity = XMLEntity.newEntity("City", defaultCityId);
            defaultCity.createProperty("name").setStringValue(defaultCityName);
            getXmlDao().save(defaultCity);
        }

        return defaultCityId;
    }
}
