/*
 * Rewrites saved OLAP report settings for the SALES field DishSize.ShortName, keeping the field
 * name the same and converting only its filter values. The base class drives the work:
 * getFieldsToChange supplies this one field, needUpgradeFilter turns filter conversion on, and
 * convertFilterValue turns each stored localizable filter value into a plain string value.
 */
package resto.db.upgrade.script.v9_0;

import com.google.common.collect.ImmutableSet;

import org.jetbrains.annotations.NotNull;

import resto.db.LocalizableValue;
import resto.db.upgrade.XMLValue;
import resto.db.upgrade.script.olap.FieldUpgradeData;
import resto.db.upgrade.script.olap.OlapReportSettingFieldUpgrade;
import resto.utils.log4j.RestoLogger;

public class OlapReportSettingDishSizeShortNameUpgrade extends OlapReportSettingFieldUpgrade<FieldUpgradeData> {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private static final ImmutableSet<FieldUpgradeData> FIELDS_TO_CHANGE = ImmutableSet.of(
        new FieldUpgradeData("SALES", "DishSize.ShortName", "DishSize.ShortName")
    );

    @NotNull
    @Override
    protected Iterable<FieldUpgradeData> getFieldsToChange() {
        return FIELDS_TO_CHANGE;
    }

    @Override
    protected boolean needUpgradeFilter() {
        return true;
    }

    @Override
    protected boolean convertFilterValue(FieldUpgradeData field, XMLValue oldXmlValue, XMLValue newXmlValue) {
        final String newValue;
        try {
            newValue = oldXmlValue.getValueOfType(LocalizableValue.class).getValue();
        } catch (Exception e) {
            LOG.warn.format(e, "Unable to update filter value for field '%s': '%s'.", field.oldFieldName,
                    oldXmlValue);
            return false;
        }
        newXmlValue.setStringValue(newValue);
        // The class name is changed along with the value, so the stored value is read back as a
        // String and not as the old localizable type.
        newXmlValue.setConcreteClassName("java.lang.String");
        return true;
    }
}
