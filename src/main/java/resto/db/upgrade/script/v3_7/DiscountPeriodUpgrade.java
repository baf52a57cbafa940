/*
 * Converts each stored DiscountPeriod from a list of time periods plus one daysOfWeek value into a
 * single "intervals" map, keyed by a normalized time period and mapping to that daysOfWeek value.
 * runUpgradeScript loads the entities, skips those it cannot or need not convert, and calls
 * convertDiscountInterval once per period before saving the entity.
 */
package resto.db.upgrade.script.v3_7;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.utils.DateInterval;

public class DiscountPeriodUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        List<XMLEntity> discountPeriods = dao.loadAll("DiscountPeriod");
        for (XMLEntity discountPeriod : discountPeriods) {
            // An entity that already has "intervals" was converted on an earlier run, so running
            // the script again leaves it alone; an entity missing either old property has nothing
            // to convert.
            if (discountPeriod.hasProperty("intervals")
                    || !discountPeriod.hasProperty("timePeriods")
                    || !discountPeriod.hasProperty("daysOfWeek")) {
                continue;
            }

            XMLValue timePeriods = discountPeriod.getProperty("timePeriods");
            if (timePeriods == null) {
                continue;
            }

            Map<XMLValue, XMLValue> intervals = new HashMap<>();
            XMLValue daysOfWeek = discountPeriod.getProperty("daysOfWeek");
            // Every converted period maps to the same daysOfWeek value, because the entity carries
            // one daysOfWeek value for all of its periods.
            for (XMLValue timePeriod : timePeriods.getCollectionValue()) {
                DateInterval timePeriodInterval = timePeriod.getValueOfType(DateInterval.class);
                XMLValue newTimePeriod = convertDiscountInterval(timePeriodInterval);
                // Two source periods that normalize to the same from/to pair collapse into one
                // key, and the first one kept wins.
                if (!intervals.containsKey(newTimePeriod)) { // filter duplicates
                    intervals.put(newTimePeriod, daysOfWeek);
                }
            }
            // The new property is written before the old ones are deleted, and the dao.update
            // below persists all three changes together.
            discountPeriod.createProperty("intervals").setMapValue(intervals);
            discountPeriod.deleteProperty("timePeriods");
            discountPeriod.deleteProperty("daysOfWeek");

            dao.update(discountPeriod);
        }
    }

    private XMLValue convertDiscountInterval(DateInterval discountInterval) {
        // The start is kept, and the end is moved onto the start's calendar day with only its time
        // of day kept, resolved in the default time zone. For example, day D 09:00 to day D+2
        // 18:00 becomes day D 09:00 to day D 18:00.
        DateInterval timePeriodInterval = new DateInterval(
                discountInterval.getDateFrom(),
                new LocalDate(discountInterval.getDateFrom().getTime())
                        .toLocalDateTime(new LocalTime(discountInterval.getDateTo().getTime()))
                        .toDate()
        );
        // Builds a "timePeriod" value with "from" and "to" date properties, the shape stored as a
        // key of the intervals map.
        XMLValue value = XMLValue.newEmptyValue("timePeriod");
        XMLValue from = value.createProperty("from");
        from.setDateValue(timePeriodInterval.getDateFrom());
        XMLValue to = value.createProperty("to");
        to.setDateValue(timePeriodInterval.getDateTo());
        return value;
    }
}
