package resto.db.upgrade.script.v6_3;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.joda.time.LocalDate;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.utils.DateUtils;

/**
 * Скрипт для установки dateEnd у бланков заказа производства.
 * <p>
 * Берутся неудалённые бланки без blankName, у которых dateEnd не задан или равен {@link DateUtils#MAX_DATE},
 * а dateStart и исполнитель (сначала отдел, затем поставщик) заполнены. Бланки группируются по исполнителю
 * и сортируются по dateStart. Каждому бланку, кроме последнего в группе, dateEnd устанавливается равным
 * дню, предшествующему dateStart следующего бланка.
 */
public class SetProductionOrderBlankDateEndUpgrade extends UpgradeScript {
    /**
     * Department blanks are processed before supplier blanks. A blank that has both executors is
     * in both groupings. Its dateEnd is first set from the department sequence. The supplier pass
     * can then overwrite it, because that blank no longer passes the dateEnd filter only when its
     * new dateEnd differs from MAX_DATE. The second pass reloads from the DAO, so it sees the
     * values the first pass wrote.
     */
    @Override
    public void runUpgradeScript() throws Exception {
        Map<Guid, List<XMLEntity>> departmentsBlanks = groupBlanksByExecutor("department");
        updateDateEnd(departmentsBlanks);
        Map<Guid, List<XMLEntity>> suppliersBlanks = groupBlanksByExecutor("supplier");
        updateDateEnd(suppliersBlanks);
    }

    private Map<Guid, List<XMLEntity>> groupBlanksByExecutor(String executorPropertyName) {
        XMLEntityDao dao = getXmlDao();
        // Reloaded for each executor kind so that the filter sees dateEnd values written by the
        // previous pass.
        List<XMLEntity> notDeletedBlanks = dao.loadAllNotDeleted("ProductionOrderBlank", new String[] { });

        return notDeletedBlanks.stream().filter((f) -> {
            boolean notBlocked;
            if (!f.isPropertyNull("blankName")) {
                String blankName = f.getProperty("blankName").getStringValue();
                notBlocked = blankName == null || blankName.isEmpty();

                //бланки с непустым именем пропускаем
                if (!notBlocked) {
                    return false;
                }
            }

            // A dateEnd equal to DateUtils.MAX_DATE is treated as "open" and can be replaced. Any
            // other concrete date excludes the blank.
            if (!f.isPropertyNull("dateEnd")) {
                Date dateEnd = f.getProperty("dateEnd").getDateValue();
                notBlocked = Objects.equals(dateEnd, DateUtils.MAX_DATE);

                //бланки с уже заданной датой окончания пропускаем
                if (!notBlocked) {
                    return false;
                }
            }
            //бланки без исполнителя или даты начала пропускаем
            return !f.isPropertyNull(executorPropertyName) && !f.isPropertyNull("dateStart");
        }).sorted((f1, f2) -> {
            Date date1 = f1.getProperty("dateStart").getDateValue();
            Date date2 = f2.getProperty("dateStart").getDateValue();
            return DateUtils.DATE_COMPARATOR.compare(date1, date2);
        }).collect(Collectors.groupingBy(v -> v.getProperty(executorPropertyName).getGuidValue()));
    }

    private void updateDateEnd(Map<Guid, List<XMLEntity>> map) {
        for (Map.Entry<Guid, List<XMLEntity>> entry : map.entrySet()) {
            // The loop stops one short of the end, so the latest blank in each group keeps its
            // current dateEnd. A group with a single blank is left untouched.
            for (int i = 0; i < entry.getValue().size() - 1; i++) {
                XMLEntity blank = entry.getValue().get(i);
                XMLEntity nextBlank = entry.getValue().get(i + 1);
                XMLValue blankDateEndXML = blank.getOrCreateProperty("dateEnd");
                XMLValue nextBlankDateStartXML = nextBlank.getProperty("dateStart");

                Date nextBlankDateStart = nextBlankDateStartXML.getDateValue();
                // The end date is the calendar day before the next start. For example, if the next
                // blank starts on 10 March, this blank ends on 9 March. If two blanks share a
                // start date, the earlier one ends the day before its own start.
                Date blankDateEnd = new LocalDate(nextBlankDateStart).plusDays(-1).toDate();

                blankDateEndXML.setDateValue(blankDateEnd);
                getXmlDao().update(blank);
            }
        }
    }
}
