/*
 * Makes every restaurant section point back to the group that lists it. For each Group, each
 * section id in restaurantSections is loaded, and the section's "group" property is set to that
 * group's id.
 */
package resto.db.upgrade.script.v3_7;

import java.sql.SQLException;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class UpdateRestaurantSectionGroupUpgrade extends UpgradeScript {
    /**
     * Identifier returned by getId for this script.
     */
    private static final String CHANGE_ID = "UpdateRestaurantSectionGroupUpgrade2";

    @Override
    public void runUpgradeScript() throws SQLException, XMLStreamException {
        XMLEntityDao xmlDao = getXmlDao();
        List<XMLEntity> groupList = xmlDao.loadAll("Group");

        for(XMLEntity group : groupList) {
            Guid groupGuid = group.getId();
            List<XMLValue> sectionGuidList = group.getProperty("restaurantSections").getCollectionValue();
            for(XMLValue sectionGuidElement : sectionGuidList) {
                Guid sectionGuid = sectionGuidElement.getGuidValue();
                XMLEntity section = xmlDao.load(sectionGuid);

                XMLValue sectionGroupProperty = section.tryGetProperty("group");
                if(sectionGroupProperty == null) {
                    // A section without the property gets a new one, so the comparison and
                    // assignment below work on every section.
                    sectionGroupProperty = section.createProperty("group");
                }

                Guid sectionGroupGuid = sectionGroupProperty.getGuidValue();
                // Sections that already point at this group are not saved again. A section listed
                // by several groups ends up with the id of whichever group is processed last.
                if(!groupGuid.equals(sectionGroupGuid)) {
                    sectionGroupProperty.setGuidValue(groupGuid);
                    xmlDao.update(section);
                }
            }
        }
    }

    @NotNull
    @Override
    public String getId() {
        return CHANGE_ID;
    }
}
