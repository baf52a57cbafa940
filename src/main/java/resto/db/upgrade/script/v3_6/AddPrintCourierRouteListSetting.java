/*
 * Looks up the LogisticsSettings entity by its named GUID and adds printCourierRouteList set to
 * true if the property is missing. A missing entity is left alone, and an existing value, even
 * false, is kept.
 */
package resto.db.upgrade.script.v3_6;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;

/**
 * Добавляет в LogisticsSettings настройку печати маршрутного листа курьера, включенную по умолчанию.
 */
public class AddPrintCourierRouteListSetting extends UpgradeScript {

    private static final String PRINT_COURIER_ROUTE_LIST_PROPERTY_NAME = "printCourierRouteList";

    @Override
    public void runUpgradeScript() throws Exception {
        Guid logisticsSettingsGuid = Guid.named("LogisticsSettings");
        XMLEntity logisticsSettings = getXmlDao().tryLoad(logisticsSettingsGuid);

        if (logisticsSettings != null && !logisticsSettings.hasProperty(PRINT_COURIER_ROUTE_LIST_PROPERTY_NAME)) {
            logisticsSettings.createProperty(PRINT_COURIER_ROUTE_LIST_PROPERTY_NAME).setBooleanValue(true);
            getXmlDao().update(logisticsSettings);
        }
    }
}
