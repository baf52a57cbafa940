/*
 * Creates a Conception under the fixed id named from NO_CONCEPTION, with code no_concept and a
 * localized name, unless an entity with that id already exists.
 */
package resto.db.upgrade.script.v3_3;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

public class AddEmptyConception extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        final Guid noConceptionGuid = Guid.named( "NO_CONCEPTION" );

        // Only a null result from tryLoad leads to creation, so reruns never add a second entity.
        if ( getXmlDao().tryLoad(noConceptionGuid) == null ) {
            final String defaultConception = LocalizationUtil.getMessage( RestoServerResources.NO_CONCEPTION );
            XMLEntity emptyConception = XMLEntity.newEntity("Conception", noConceptionGuid);
            emptyConception.createProperty("code").setStringValue("no_concept");
            emptyConception.createProperty("name").setStringValue( defaultConception  );
            getXmlDao().save(emptyConception);
        }
    }
}
