package resto.db.upgrade.script.v8_1;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

/**
 * Gives every restaurant section without a cheque receive type the value "PRINT"; sections that
 * already have one keep it.
 */
public class AddChequeReceiveTypeUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        List<XMLEntity> sections = dao.loadAll("RestaurantSection");
        for (XMLEntity section : sections) {
            // Если свойство "chequeReceiveType" уже задано, пропустите остальную часть кода и
            // перейдите к следующему элементу цикла.
            if (!section.isPropertyNull("chequeReceiveType")) {
                // Skipping set values makes a rerun of the script leave existing settings
                // untouched.
                continue;
            }

            // Создайте свойство "chequeReceiveType".
            section.createProperty("chequeReceiveType").setStringValue("PRINT");
            // Сохраните изменения обратно в базу данных.
            dao.update(section);
        }
    }
}
