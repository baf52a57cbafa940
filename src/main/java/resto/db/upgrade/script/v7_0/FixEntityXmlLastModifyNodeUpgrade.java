/*
 * Scans every stored XML entity and, where lastModifyNode holds the text null instead of a real
 * null value, makes it null and updates that entity; entities without the property, or already
 * null, are not written.
 */
package resto.db.upgrade.script.v7_0;

import java.util.Objects;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

public class FixEntityXmlLastModifyNodeUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {

        for (XMLEntity entity : getXmlDao().iterateAll()) {
            XMLValue lastModifyNodeProperty = entity.tryGetProperty("lastModifyNode");

            if (lastModifyNodeProperty != null
                    && !lastModifyNodeProperty.isNull()
                    && Objects.equals("null", lastModifyNodeProperty.getStringValue())) {

                lastModifyNodeProperty.makeNull();

                getXmlDao().update(entity);
            }
        }

    }
}
