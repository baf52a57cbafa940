/*
 * Converts every stored DiscountPeriod entity to a new layout, then sets the dateTo column of
 * TreeMenuChangeDocument rows. runUpgradeScript loads the entities, passes each to upgrade, and
 * writes each one back. upgrade renames periodName to name and turns the intervals map into a
 * periods collection of begin/end/daysOfWeek items. A RuntimeException thrown inside upgrade is
 * only logged as a warning, so processing continues and that entity is still written back,
 * possibly half-converted.
 */
package resto.db.upgrade.script.v3_9;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.joda.time.LocalTime;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;
import resto.utils.DateUtils;

public class ScheduledTreeMenuChangeDocumentsUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        Collection<XMLEntity> discountPeriods = getXmlDao().loadAll("DiscountPeriod");
        for (XMLEntity period : discountPeriods) {
            if (log().isDebugEnabled()) {
                log().debug("old: " + period.getXml());
            }

            try {
                // Catching here keeps one malformed period from stopping the whole upgrade; the
                // update below still runs for it.
                upgrade(period);
            } catch (RuntimeException e) {
                log().warn.format(e, "Failed to upgrade entity: %s", period.getXml());
            }

            if (log().isDebugEnabled()) {
                log().debug("new: " + period.getXml());
            }

            getXmlDao().update(period);
        }

        // The literal passed to fillColumn is built by Formatter as a quoted year, month and day
        // with no separators ('YYYYMMDD'), taken from DateUtils.MAX_DATE.
        String dateTimeParamName = DBUtil.getDateTimeTypeName(getConnection());
        //Проставили значение MAX_DATE как dateTo во всех ChangeDocument
        DBUtil.fillColumn(getConnection(), "TreeMenuChangeDocument", "dateTo", dateTimeParamName, false,
                String.format("'%tY%<tm%<td'", DateUtils.MAX_DATE));
    }

    /**
     * The two conversions are independent, and each is skipped when its source property is absent,
     * so running this again on an already converted entity changes nothing.
     */
    private static void upgrade(XMLValue xml) {
        XMLValue prop = xml.tryGetProperty("periodName");
        if (prop != null) {
            xml.tryCreateProperty("name").setStringValue(prop.getStringValue());
            xml.deleteProperty("periodName");
        }

        prop = xml.tryGetProperty("intervals");
        if (prop != null) {
            Collection<XMLValue> periodScheduleItems = new ArrayList<>();
            // Each map key holds from and to dates, and each value holds the weekday collection.
            // Only the time of day survives: LocalTime.toString gives the ISO form, so a from date
            // at 9:30 becomes "09:30:00.000".
            for (Map.Entry<XMLValue, XMLValue> entry : prop.getMapValue().entrySet()) {
                final XMLValue periodScheduleItem = XMLValue.newEmptyValue("wtf");
                LocalTime begin = LocalTime.fromDateFields(entry.getKey().getProperty("from").getDateValue());
                LocalTime end = LocalTime.fromDateFields(entry.getKey().getProperty("to").getDateValue());
                periodScheduleItem.createProperty("begin").setStringValue(begin.toString());
                periodScheduleItem.createProperty("end").setStringValue(end.toString());

                Collection<XMLValue> daysOfWeek = entry.getValue().getCollectionValue();
                final XMLValue daysOfWeekValue = periodScheduleItem.createProperty("daysOfWeek");
                // The weekday collection is moved as it is from the map value into the new item.
                daysOfWeekValue.setCollectionValue(daysOfWeek);

                periodScheduleItems.add(periodScheduleItem);
            }
            // The old intervals property is removed only after periods has been filled in.
            xml.tryCreateProperty("periods").setCollectionValue(periodScheduleItems);
            xml.deleteProperty("intervals");
        }
    }
}
