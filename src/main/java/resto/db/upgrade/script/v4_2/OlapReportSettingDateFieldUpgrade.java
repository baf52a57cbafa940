/*
 * Moves OLAP report settings from text-valued date fields to typed date fields. It feeds the
 * generic OlapReportSettingFieldUpgrade a fixed set of old-to-new field pairs, each with its own
 * date format and null handling. Filter values on these fields are converted by parsing the old
 * text into a Date. A value that fails to parse is logged and reported back as false.
 */
package resto.db.upgrade.script.v4_2;

import com.google.common.collect.ImmutableSet;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.upgrade.XMLValue;
import resto.db.upgrade.script.olap.FieldUpgradeData;
import resto.db.upgrade.script.olap.OlapReportSettingFieldUpgrade;
import resto.utils.log4j.RestoLogger;

public class OlapReportSettingDateFieldUpgrade
    extends OlapReportSettingFieldUpgrade<OlapReportSettingDateFieldUpgrade.DateFieldUpgradeData> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Extends the base field mapping with a formatter built from a pattern. It also holds a flag
     * deciding whether a null Date renders as empty text or as null.
     */
    public static class DateFieldUpgradeData extends FieldUpgradeData {

        public static final String DATE_FORMAT = "yyyy.MM.dd";
        public static final String DATE_TIME_FORMAT = "yyyy.MM.dd HH:mm";
        private boolean nullAsString;
        private FastDateFormat dateFormatter;

        public DateFieldUpgradeData(String olapReportsName,
                                    String oldFieldName, String newFieldName,
                                    boolean nullAsString, String format) {

            super(olapReportsName, oldFieldName, newFieldName);
            this.nullAsString = nullAsString;
            // FastDateFormat instances are immutable and thread-safe, so the one formatter per
            // mapping can be shared through the static set.
            dateFormatter = FastDateFormat.getInstance(format);
        }

        /**
         * The default mapping uses the date-only yyyy.MM.dd pattern and renders null as null.
         */
        public DateFieldUpgradeData(String olapReportsName, String oldFieldName, String newFieldName) {
            this(olapReportsName, oldFieldName, newFieldName, false, DATE_FORMAT);
        }

        @Nullable
        public Date stringToDate(String dateText) throws ParseException {
            // Null or empty text gives null instead of a ParseException. Other text must fit the
            // pattern, for example yyyy.MM.dd HH:mm text for the DateTime mapping.
            return StringUtils.isEmpty(dateText) ? null : dateFormatter.parse(dateText);
        }

        @Nullable
        public String dateToString(@Nullable Date date) {
            if (date == null) {
                // With nullAsString set, a null Date turns into an empty string; without it, into
                // null.
                return nullAsString ? "" : null;
            }

            return dateFormatter.format(date);
        }
    }

    //#NLS ignore next block
    public static final ImmutableSet<DateFieldUpgradeData> FIELDS_TO_CHANGE = ImmutableSet.of(
            new DateFieldUpgradeData("SALES",
                                     "OpenDate", "OpenDate.Typed"),
            new DateFieldUpgradeData("DELIVERIES",
                                     "OpenDate", "OpenDate.Typed"),
            new DateFieldUpgradeData("TRANSACTIONS",
                                     "DateTime.Date", "DateTime.DateTyped"),
            new DateFieldUpgradeData("TRANSACTIONS",
                                     "DateTime", "DateTime.Typed", false, DateFieldUpgradeData.DATE_TIME_FORMAT),
            new DateFieldUpgradeData("SALES",
                                     "Delivery.CustomerCreatedDate", "Delivery.CustomerCreatedDateTyped", true, DateFieldUpgradeData.DATE_FORMAT),
            new DateFieldUpgradeData("DELIVERIES",
                                     "Delivery.CustomerCreatedDate", "Delivery.CustomerCreatedDateTyped", true, DateFieldUpgradeData.DATE_FORMAT));

    @NotNull
    @Override
    protected Iterable<DateFieldUpgradeData> getFieldsToChange() {
        return FIELDS_TO_CHANGE;
    }

    @Override
    protected boolean needUpgradeFilter() {
        return true;
    }

    @Override
    protected boolean convertFilterValue(DateFieldUpgradeData field, XMLValue oldXmlValue, XMLValue newXmlValue) {

        Date newValue;
        try {
            // The old value's raw text is parsed with the mapping's own format, so empty text
            // yields a null Date.
            newValue = field.stringToDate(oldXmlValue.getText());
        } catch (ParseException e) {
            LOG.warn.format(e, "Unable to update filter value %s for field %s", oldXmlValue, field.oldFieldName); // #nowarn
            // Returning false leaves the new value untouched and reports the failure to the
            // caller.
            return false;
        }

        newXmlValue.setDateValue(newValue);
        // Records java.util.Date as the stored class alongside the value.
        newXmlValue.setConcreteClassName("java.util.Date");
        return true;
    }

    @NotNull
    @Override
    public String getId() {
        return "OlapReportSettingDateFieldUpgrade2";
    }
}
