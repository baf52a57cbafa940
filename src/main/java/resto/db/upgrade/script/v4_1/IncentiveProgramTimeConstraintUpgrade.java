/*
 * Loads every IncentiveProgram entity through the XML DAO, sets its timeConstraintType and
 * timeConstraintPeriod properties to null, and writes each entity back.
 */
package resto.db.upgrade.script.v4_1;

import java.sql.SQLException;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

/**
 * Обнуляет поля ограничения по времени у всех программ мотивации.
 */
public class IncentiveProgramTimeConstraintUpgrade extends UpgradeScript {

    private static final String TYPE_NAME = "IncentiveProgram";

    private static final String CONSTRAINT_TYPE_FIELD = "timeConstraintType";
    private static final String CONSTRAINT_PERIOD_FIELD = "timeConstraintPeriod";

    @Override
    public void runUpgradeScript() throws SQLException {
        XMLEntityDao dao = getXmlDao();

        for (XMLEntity xmlEntity : dao.loadAll(TYPE_NAME)) {
            // Both properties go through tryCreateProperty before makeNull, and every loaded
            // program is updated, even one that already held nulls.
            xmlEntity.tryCreateProperty(CONSTRAINT_TYPE_FIELD).makeNull();
            xmlEntity.tryCreateProperty(CONSTRAINT_PERIOD_FIELD).makeNull();
            dao.update(xmlEntity);
        }
    }
}
