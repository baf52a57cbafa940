/*
 * Moves the delivery settings held inline in the CafeSetup singleton into a standalone
 * DeliverySettings entity, then points CafeSetup.deliverySettings at that entity's id. The
 * migration runs only when no DeliverySettings entity exists yet and a CafeSetup is present.
 * createDeliverySettings copies the old values, renaming the time span to
 * defaultDeliveryDurationInMinutes, and fills in defaults for missing fields. It links the new
 * entity to the department that getDepartmentId finds.
 */
package resto.db.upgrade.script.v3_2;

import java.util.List;

import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class ChangeDeliverySettingsStorageType extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        // Any existing DeliverySettings entity means the migration has already happened, which
        // makes a rerun a no-op.
        if (!dao.loadAll("DeliverySettings").isEmpty()) {
            return;
        }
        XMLEntity cafeSetup = dao.tryLoadSingleton("CafeSetup");
        if (cafeSetup == null) {
            return;
        }

        // This can be null, in which case the new settings get no department reference.
        Guid departmentId = getDepartmentId();

        if (cafeSetup.hasProperty("deliverySettings")) {
            // The old value is read as a nested value that holds properties. The same property is
            // then overwritten with a Guid reference to the new entity.
            XMLValue oldDeliverySettings = cafeSetup.getProperty("deliverySettings");
            Guid deliverySettingsId = createDeliverySettings(oldDeliverySettings, departmentId);
            // The new entity has already been saved inside createDeliverySettings before CafeSetup
            // is updated to reference it.
            cafeSetup.getProperty("deliverySettings").setGuidValue(deliverySettingsId);
            dao.update(cafeSetup);
        } else {
            // With no old settings, the new entity is built purely from defaults: 60 minutes and
            // AT_ORDER_PAYMENT.
            Guid deliverySettingsId = createDeliverySettings(null, departmentId);
            cafeSetup
                    .createProperty("deliverySettings")
                    .setGuidValue(deliverySettingsId);
            dao.update(cafeSetup);
        }
    }

    @Nullable
    private Guid getDepartmentId() {
        XMLEntityDao dao = getXmlDao();
        List<XMLEntity> serverNodes = dao.loadAll("ServerNode");
        for (XMLEntity serverNode : serverNodes) {
            if (!serverNode.getProperty("chain").getBooleanValue()) {
                return serverNode.getProperty("rmsDepartment").getGuidValue();
            }
        }
        return null;
    }

    private Guid createDeliverySettings(XMLValue oldDeliverySettings, Guid departmentId) {
        XMLEntityDao dao = getXmlDao();

        // Guid.next gives the migrated settings a fresh id, unlike the deterministic ids used for
        // the default city.
        XMLEntity deliverySettings = XMLEntity.newEntity("DeliverySettings", Guid.next());

        // For example, an old defaultDeliveryTimeSpanMinutes of 45 becomes a
        // defaultDeliveryDurationInMinutes of 45, and the value defaults to 60 when the old field
        // is absent.
        if (oldDeliverySettings != null && oldDeliverySettings.hasProperty("defaultDeliveryTimeSpanMinutes")) {
            deliverySettings
                    .createProperty("defaultDeliveryDurationInMinutes")
                    .setLongValue(oldDeliverySettings.getProperty("defaultDeliveryTimeSpanMinutes").getLongValue());
        } else {
            deliverySettings
                    .createProperty("defaultDeliveryDurationInMinutes")
                    .setLongValue(60);
        }

        if (oldDeliverySettings != null && oldDeliverySettings.hasProperty("deliveryBillPrintTimeOption")) {
            deliverySettings
                    .createProperty("deliveryBillPrintTimeOption")
                    .setText(oldDeliverySettings.getProperty("deliveryBillPrintTimeOption").getText());
        } else {
            deliverySettings
                    .createProperty("deliveryBillPrintTimeOption")
                    .setText("AT_ORDER_PAYMENT");
        }

        // The map URL has no default, so the property is simply omitted when the old settings lack
        // it.
        if (oldDeliverySettings != null && oldDeliverySettings.hasProperty("deliveryRegionsMapUrl")) {
            deliverySettings
                    .createProperty("deliveryRegionsMapUrl")
                    .setText(oldDeliverySettings.getProperty("deliveryRegionsMapUrl").getText());
        }

        if (departmentId != null) {
            deliverySettings
                    .createProperty("department")
                    .setReferenceValue(departmentId, "Department");
        }

        dao.save(deliverySettings);

        // The returned id is what the caller stores in CafeSetup.deliverySettings.
        return deliverySettings.getId();
    }
}
