/*
 * Repairs LocalizedMessage values stored inside the filters of every OlapReportSetting.
 * runUpgradeScript walks each setting's filter map and passes both multi-value "values"
 * collections and single "value" properties to fixLocalizedMessages. That method moves the text of
 * an atomic message into a "resId" property and deletes messages whose resId is empty. When
 * anything was deleted, the setting class is either scheduled for forced replication or an error
 * asks for the lost filter values to be restored.
 */
package resto.db.upgrade.script.v3_7;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoOlapResources;

public class FixOlapReportSettingsLocalizedUpgrade extends UpgradeScript {
    /**
     * Identifier returned by getId for this upgrade script.
     */
    public static final String CHANGE_ID = "FixOlapReportSettingsLocalizedUpgrade2";

    @Override
    public void runUpgradeScript() throws SQLException, XMLStreamException {
        XMLEntityDao xmlDao = getXmlDao();
        // get all object from OlapReportSetting
        List<XMLEntity> olapReportSettingList = xmlDao.loadAll("OlapReportSetting");

        for(XMLEntity olapReportSetting : olapReportSettingList) {
            // check if filters property present, if not - skip this entity
            XMLValue filtersProperty = olapReportSetting.tryGetProperty("filters");
            if(filtersProperty == null) {
                continue;
            }

            // iterate through all filters
            Map<XMLValue, XMLValue> mapValue = filtersProperty.getMapValue();
            // Only the map values, the filter entities, are inspected; the map keys are left
            // untouched.
            for(XMLValue filterEntity : mapValue.values()) {
                // check if filter has multiple values and fix messages in them
                XMLValue filterValueCollectionProperty = filterEntity.tryGetProperty("values");
                if(filterValueCollectionProperty != null) {
                    List<XMLValue> valueList = filterValueCollectionProperty.getCollectionValue();
                    fixLocalizedMessages(olapReportSetting, valueList);
                }

                //check if filter has single value and fix message in it
                XMLValue filterValueProperty = filterEntity.tryGetProperty("value");
                if(filterValueProperty != null) {
                    // A single value is wrapped in a one-element list so it goes through the same
                    // repair loop as a collection.
                    fixLocalizedMessages(olapReportSetting, Collections.singletonList(filterValueProperty));
                }
            }
        }
    }

    /**
     * Takes the owning setting so that its id and name can be logged and the whole entity saved
     * after each change. The values in valueList live inside that entity, so edits to them are
     * persisted by updating the setting.
     */
    private void fixLocalizedMessages(XMLEntity olapReportSetting, List<XMLValue> valueList) throws SQLException {
        XMLValue presetNameValue = olapReportSetting.tryGetProperty("name");
        // The name is used only in the log message, so a missing name becomes null instead of
        // failing.
        String presetName = (presetNameValue == null) ? null : presetNameValue.getStringValue();

        boolean needRestore = false;

        for (XMLValue value : valueList) {
            boolean modified = false;
            // Null values and values of any class other than LocalizedMessage are left unchanged.
            if (!value.isNull()) {
                if ("LocalizedMessage".equals(value.getConcreteClassName())) {
                    XMLValue resIdValue;
                    if (value.isAtomic()) {
                        // atomic text value is moved into the resId property
                        String text = value.getText();
                        // The text is cleared so the message is carried only by the new resId
                        // child property.
                        value.setText("");
                        XMLValue resIdProperty = value.createProperty("resId");
                        resIdProperty.setStringValue(text);
                        modified = true;
                    } else if (null != (resIdValue = value.tryGetProperty("resId"))) {
                        String resId = resIdValue.getStringValue();
                        // StringUtils.isEmpty is true for both null and "", so a resId property
                        // holding no string is deleted as well.
                        if (StringUtils.isEmpty(resId)) {
                            // empty resId: the value is corrupted and gets removed
                            log().error.format("OlapReportSetting[%s] \"%s\": deleting corrupted filter value %s",
                                    olapReportSetting.getId(), presetName, value);
                            needRestore = true;
                            modified = true;
                            value.deleteFromParent();
                        }
                    }
                }
            }
            // The setting is saved once per changed value, so a list with three repaired values
            // triggers three updates of the same entity.
            if(modified) {
                getXmlDao().update(olapReportSetting);
            }
        }

        // needRestore is set only by a deletion, so rewrites of atomic messages alone never
        // trigger replication or the error.
        if (needRestore) {
            // On a replicating server the setting class is marked for forced replication.
            // Otherwise the error, logged with a stack trace, names the transaction code filter
            // whose values must be restored.
            if (isReplicatingRMS()) {
                log().error.format("Scheduling load of OLAP presets from iikoChain");
                addForcedReplicationClass("OlapReportSetting");
            } else {
                log().error.stacktrace(RestoException.format(
                        "Some OLAP reports were corrupted. You will need to restore Transaction code (%s) filter values in them.",
                        LocalizationUtil.getMessage(RestoOlapResources.transactionsOlapConfig_TransactionType_Code)));
            }
        }
    }

    @NotNull
    @Override
    public String getId() {
        return CHANGE_ID;
    }
}
