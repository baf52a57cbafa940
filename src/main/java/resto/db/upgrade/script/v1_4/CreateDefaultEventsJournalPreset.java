/*
 * Replaces all stored EventsJournalPreset entities with one system preset named "Начальный", with
 * eventSeverity LOW and periodFilter CURRENT_DAY.
 */
package resto.db.upgrade.script.v1_4;

import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

/**
 * Создание начального пресета журнала событий
 */
public class CreateDefaultEventsJournalPreset extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        //удаляем ранее заведенные пресеты журнала событий
        executeUpdate(new QueryBuilder("delete from entity where type='EventsJournalPreset'"));

        // The delete runs before the save, so a rerun still leaves exactly one preset, with a new
        // Guid each time.
        XMLEntityDao dao = getXmlDao();
        XMLEntity p = XMLEntity.newEntity("EventsJournalPreset", Guid.next());
        p.createProperty("name").setStringValue("Начальный");
        p.createProperty("system").setBooleanValue(true);
        p.createProperty("eventSeverity").setStringValue("LOW");
        p.createProperty("periodFilter").setStringValue("CURRENT_DAY");
        dao.save(p);
    }
}
