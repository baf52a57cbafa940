/*
 * Moves the table number column of SALES OLAP report settings from TableNum to TableNumInt through
 * the base upgrade class, and turns its filter values into integers.
 */
package resto.db.upgrade.script.v5_1;

import com.google.common.collect.ImmutableSet;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.db.upgrade.script.olap.FieldUpgradeData;
import resto.db.upgrade.script.olap.OlapReportSettingFieldUpgrade;
import resto.utils.log4j.RestoLogger;

/**
 * Обновляем колонку номера стола в отчетах SALES, значения фильтров переводим в Integer
 */
public class OlapReportSettingTableNumUpgrade
        extends OlapReportSettingFieldUpgrade<FieldUpgradeData>
{
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * The only field changed by this upgrade.
     */
    public static final ImmutableSet<FieldUpgradeData> FIELDS_TO_CHANGE = ImmutableSet.of(
            new FieldUpgradeData("SALES", "TableNum", "TableNumInt")
    );

    @Override
    @NotNull
    protected Iterable<FieldUpgradeData> getFieldsToChange() {
        return FIELDS_TO_CHANGE;
    }

    @Override
    protected boolean needUpgradeFilter() {
        // Requests that filters be upgraded as well as the field itself.
        return true;
    }

    @Override
    protected boolean convertFilterValue(FieldUpgradeData field, XMLValue oldXmlValue, XMLValue newXmlValue) {
        int newValue;
        try {
            // Text "12" becomes 12. Text that parseInt rejects, such as "12a", " 12" or an empty
            // string, is logged and replaced by 0.
            newValue = Integer.parseInt(oldXmlValue.getText());
        } catch (NumberFormatException e) {
            LOG.warn.format(e, "Unable to update filter value for field '%s': '%s', using 0 instead", field.oldFieldName, oldXmlValue);
            newValue = 0;
        }
        newXmlValue.setIntValue(newValue);
        // The concrete class name records the value as java.lang.Integer.
        newXmlValue.setConcreteClassName(Integer.class.getName());
        // Returns true for every value, including those replaced by 0.
        return true;
    }
}
