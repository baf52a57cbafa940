/*
 * Makes sure the built-in attendance type stored under the id named attendance_type_work exists,
 * creating and saving it when a lookup by that id finds nothing.
 */
package resto.db.upgrade.script.v1_5;

import java.math.BigDecimal;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class CreateDefaultAttendanceTypeUpgrade extends UpgradeScript {

    /**
     * Builds the entity with fixed values: pay coefficient 1.0, color 0, status and system flags
     * true, and an explicitly null comment. Being public and static, it can be called without
     * running the upgrade.
     */
    public static XMLEntity createDefaultAttendanceType() {
        XMLEntity type = XMLEntity.newEntity("AttendanceType", Guid.named("attendance_type_work"));
        type.createProperty("name").setStringValue("Отработано");
        type.createProperty("notation").setStringValue("Р");
        type.createProperty("payKoeff").setBigDecimalValue(new BigDecimal("1.0"));
        type.createProperty("color").setIntValue(0);
        type.createProperty("status").setBooleanValue(true);
        type.createProperty("system").setBooleanValue(true);
        type.createProperty("comment").makeNull();
        return type;
    }

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        XMLEntity type = dao.tryLoad("AttendanceType", Guid.named("attendance_type_work"));
        // When a type is found it is left exactly as stored; nothing is overwritten.
        if (type == null) {
            type = createDefaultAttendanceType();
            dao.save(type);
        }
    }
}
