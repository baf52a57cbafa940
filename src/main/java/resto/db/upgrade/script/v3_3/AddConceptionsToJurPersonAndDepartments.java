/*
 * Links every stored Conception to every JurPerson and every Department. It builds one list of
 * references to all conceptions, writes that list into each entity's conceptions property and
 * updates the entity.
 */
package resto.db.upgrade.script.v3_3;

import java.util.ArrayList;
import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class AddConceptionsToJurPersonAndDepartments extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        final List<XMLEntity> jurPersons = dao.loadAll("JurPerson");
        final List<XMLEntity> departments = dao.loadAll("Department");
        final List<XMLEntity> conceptions = dao.loadAll("Conception");

        // The references are built once, before both loops, and reused for every entity. With no
        // Conception stored, the list is empty and every conceptions property gets an empty
        // collection.
        List<XMLValue> concs = new ArrayList<>();
        for (XMLEntity con : conceptions) {
            concs.add(XMLValue.newReferenceValue(con));
        }
        for (XMLEntity jurPerson : jurPersons) {
            final XMLValue conceptionProp = jurPerson.getOrCreateProperty("conceptions");
            conceptionProp.setCollectionValue(concs);
            dao.update(jurPerson);
        }
        for (XMLEntity department : departments) {
            final XMLValue conceptionProp = department.getOrCreateProperty("conceptions");
            conceptionProp.setCollectionValue(concs);
            dao.update(department);
        }
    }
}
