/*
 * Moves the chain connection settings, held as serverSettings on the ServerInstance singleton,
 * into a ChainConnectionSettings singleton, where they are stored as remoteServerSettings. There
 * are three cases: there is nothing to move; no target exists yet, so it is created, the property
 * is moved and both entities are written; or a target already exists. In the last case the old
 * copy is dropped only when url, loginName and password match, and otherwise the upgrade fails.
 * Passwords are masked in each message that prints settings XML.
 */
package resto.db.upgrade.script.v4_4;

import java.util.Date;

import resto.RestoException;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

/**
 * Перемещаем из ServerInstance в ChainConnectionSettings. Если параметры различаются, пытаемся разрулить это
 */
public class CreateChainConnectionSettingsUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        final Guid id = PredefinedGuids.CHAIN_CONNECTION_SETTINGS.getId();
        final String className = PredefinedGuids.CHAIN_CONNECTION_SETTINGS.getDataClassName();
        final Date now = new Date();

        final XMLEntity serverInstance = getXmlDao().loadSingleton("ServerInstance");
        final XMLValue oldSettings = serverInstance.tryGetProperty("serverSettings");
        XMLEntity chainConnectionSettings = getXmlDao().tryLoadSingleton(className);

        // A ServerInstance without serverSettings leaves everything unchanged.
        if (oldSettings == null) {
            log().info(String.format("%s have no chain connection settings, nothing to move", serverInstance));
        } else if (chainConnectionSettings == null) {
            // The new entity gets the predefined id and class name and a created date before it
            // takes over the old property.
            chainConnectionSettings = XMLEntity.newEntity(className, id);
            chainConnectionSettings.createProperty("created").setDateValue(now);
            oldSettings.moveToParent(chainConnectionSettings);
            oldSettings.rename("remoteServerSettings");

            // The server instance is updated because it no longer holds the property. The new
            // entity is saved rather than updated because it did not exist before.
            getXmlDao().update(serverInstance);
            getXmlDao().save(chainConnectionSettings);

            log().info(String.format("Chain connection settings moved from %s to %s", serverInstance, chainConnectionSettings));
        } else {
            // If the existing entity has no remoteServerSettings, an empty one is made. The
            // comparison then passes only if the old settings also lack all three fields.
            final XMLValue newSettings = chainConnectionSettings.getOrCreateProperty("remoteServerSettings");
            final String oldXml = oldSettings.getXml();
            final String newXml = newSettings.getXml();

            // Only these three fields are compared. Differing settings stop the upgrade with an
            // exception instead of one copy being chosen.
            if (!propertyEquals(oldSettings, newSettings, "url")
                    || !propertyEquals(oldSettings, newSettings, "loginName")
                    || !propertyEquals(oldSettings, newSettings, "password"))
                throw RestoException.format("Entity %s contains chain connection settings %s different from currently used %s %s",
                        serverInstance, censorPassword(oldXml), chainConnectionSettings, censorPassword(newXml));
            else {
                log().warn.format("Entity %s still contains server settings: %s, deleting...", serverInstance, censorPassword(oldXml));
                // Matching settings mean the old copy is redundant, so it is removed and the
                // server instance is saved.
                oldSettings.deleteFromParent();
                getXmlDao().update(serverInstance);
            }
        }
    }

    /**
     * Two missing properties count as equal and one missing as different. Otherwise the string
     * values are compared exactly, so the same url text on both sides gives true.
     */
    private static boolean propertyEquals(XMLValue a, XMLValue b, String name) {
        final XMLValue aValue = a.tryGetProperty(name);
        final XMLValue bValue = b.tryGetProperty(name);

        if (aValue == null && bValue == null) return true;
        if ((aValue == null) != (bValue == null)) return false;

        return aValue.getStringValue().equals(bValue.getStringValue());
    }

    /**
     * The pattern is greedy and '.' does not cross line breaks. On a single line it therefore
     * masks everything from the first opening password tag to the last closing one.
     */
    private static String censorPassword(String xml) { return xml.replaceAll("password>.*</password", "password>******</password"); }
}
