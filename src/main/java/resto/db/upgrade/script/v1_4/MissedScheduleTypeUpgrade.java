/*
 * Gives every EmployeeScheduleItem row that has a null scheduleType a schedule type without a
 * tariff. It first counts such rows and does nothing if there are none. Otherwise it reuses the
 * first ScheduleType whose tariff is null, or creates a new one, and writes that type's id into
 * all the null rows with one UPDATE.
 */
package resto.db.upgrade.script.v1_4;

import com.google.common.collect.Iterables;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class MissedScheduleTypeUpgrade extends UpgradeScript {
    private static final String COUNT_QUERY = "select count(*) from EmployeeScheduleItem where scheduleType is null";
    /**
     * The %s is filled with the id of the chosen schedule type.
     */
    private static final String UPDATE_QUERY =
            "update EmployeeScheduleItem set scheduleType = '%s' where scheduleType is null";
    private static final String DEFAULT_SCHEDULE_TYPE_NAME =
            "Смена без тарифа (тип смены создан автоматически при обновлении)";

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        // The count comes back as the first column of the first row, an Integer or a Long by database.
        int scheduleItemsWithMissedScheduleTypeCount = ((Number) DBUtil.executeQuery(
                getConnection(), COUNT_QUERY
        ).get(0)[0]).intValue();

        if (scheduleItemsWithMissedScheduleTypeCount > 0) {

            // Iterables.filter returns a lazy view over the loaded list, so isEmpty and get below
            // each walk it again. get with index 0 picks the first tariff-less type in the order
            // that loadAll returned them.
            Iterable<XMLEntity> scheduledTypes = Iterables.filter(
                    dao.loadAll("ScheduleType"),
                    entity -> entity.isPropertyNull("tariff"));

            XMLEntity scheduleType;

            if (Iterables.isEmpty(scheduledTypes)) {
               scheduleType = createDefaultScheduleType(dao);
            } else {
                scheduleType = Iterables.get(scheduledTypes, 0);
            }

            // The WHERE clause matches the same rows that were counted above, so rows that already
            // have a schedule type keep it.
            executeUpdate(new QueryBuilder(String.format(UPDATE_QUERY, scheduleType.getId())));
        }
    }

	/**
	 * Создание типа смены без тарифа, который будет указан элементам графика без типа смены
	 * @return созданный тип смены
	 */
    private XMLEntity createDefaultScheduleType(XMLEntityDao dao) {
        // The id is derived from the fixed name constant instead of being random.
        Guid id = Guid.named(DEFAULT_SCHEDULE_TYPE_NAME);
        XMLEntity scheduleType = XMLEntity.newEntity("ScheduleType", id);
        scheduleType.createProperty("name").setText(DEFAULT_SCHEDULE_TYPE_NAME);
        scheduleType.createProperty("notation").setText("(!)");
        // start is a nested property whose minutes value is set to 0.
        scheduleType.createProperty("start").createProperty("minutes").setIntValue(0);
        dao.save(scheduleType);
        return scheduleType;
    }

}
