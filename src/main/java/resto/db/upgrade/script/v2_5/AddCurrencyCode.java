/*
 * Sets the ISO 4217 numeric code 643 on the corporation's currency when its ISO name is RUB. It
 * walks from the Corporation singleton to currency and then to isoName, and returns silently at
 * the first missing link.
 */
package resto.db.upgrade.script.v2_5;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/** Запись кода стандартной корпоративной валюты.
 */
public class AddCurrencyCode extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {

        XMLEntityDao dao = getXmlDao();

        XMLEntity corporation = dao.tryLoadSingleton( "Corporation" );

        if(corporation == null) return;

        final String currencyPropertyName = "currency";
        XMLValue corporationProperty = corporation.tryGetProperty( currencyPropertyName );

        if(corporationProperty == null) return;

        XMLValue isoNameProperty = corporationProperty.tryGetProperty( "isoName" );

        if(isoNameProperty == null) return;

        String isoName = isoNameProperty.getStringValue();

        if("RUB".equals( isoName )) {

            final String codePropertyName = "code";
            // getOrCreateProperty lets an existing code be overwritten as well as a missing one
            // added.
            corporationProperty
                .getOrCreateProperty( codePropertyName )
                .setStringValue( "643" );

            // Only reached for RUB, so other currencies leave the corporation unsaved.
            dao.saveOrUpdate( corporation );
        }
    }
}
