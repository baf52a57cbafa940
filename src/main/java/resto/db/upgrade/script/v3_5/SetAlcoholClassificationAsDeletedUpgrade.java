/*
 * Marks every not-deleted AlcoholClass whose code is listed in DELETED_CODES as deleted, then
 * saves the AlcoholClassGroup that the class refers to. The group is saved without changes to its
 * properties.
 */
package resto.db.upgrade.script.v3_5;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class SetAlcoholClassificationAsDeletedUpgrade extends UpgradeScript {

    @NotNull
    @Override
    public String getId() {
        return "SetAlcoholClassificationAsDeleted3";
    }

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao xmlDao = getXmlDao();
        
        // Copies the loaded entities into a new list before the loop, so the loop runs over that
        // copy while entities are being saved.
        final Collection<XMLEntity> classes = Lists.newArrayList(xmlDao.loadAllNotDeleted("AlcoholClass"));
        for (XMLEntity entity : classes) {
            // The code is boxed. Collection.contains compares with equals, so a code such as 330
            // matches, and a null code matches nothing in the list.
            Integer code = entity.getProperty("code").getIntValue();
            if (DELETED_CODES.contains(code) && !entity.isDeleted()) {
                entity.setDeleted(true);
                xmlDao.saveOrUpdate(entity);

                Guid groupGuid = entity.getProperty("alcoholClassGroup").getGuidValue();
                if (groupGuid != null) {
                    // tryLoad gives null for a missing group, and that case is skipped. A group
                    // that is found is saved exactly as it was loaded.
                    XMLEntity group = xmlDao.tryLoad("AlcoholClassGroup", groupGuid);
                    if (group != null) {
                        xmlDao.saveOrUpdate(group);
                    }
                }
            }
        }
    }

    /**
     * The class codes this script marks as deleted. The list is immutable, so it cannot be altered
     * at run time.
     */
    @NonNls
    public static final Collection<Integer> DELETED_CODES = ImmutableList.of(140, 330, 331, 341, 342, 343, 344);
}
