package resto.db.upgrade.script.v7_9;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

public class CreateCorporationCourseCustomNamesUpgrade extends UpgradeScript
{
    @Override
    public void runUpgradeScript() throws Exception {
        // добавляем возможность репликации корпорации, если это БД главного офиса
        if (isReplicatingRMS()) {
            // Corporation is added to forced replication so the new collection reaches other nodes
            // from the head-office database.
            addForcedReplicationClass("Corporation");
        }

        final XMLEntity corporation = getXmlDao().loadSingleton("Corporation");

        // пробуем получить коллекцию с кастомными названиями очередей, если она есть, то выходим
        final XMLValue courseNames = corporation.tryGetProperty("courseCustomNames");
        // The update runs only when the collection is missing or null, so a repeated run changes
        // nothing and writes nothing.
        if (courseNames != null && !courseNames.isNull()) return;

        // создаем коллекцию и сохраняем корпорацию
        corporation.tryCreateProperty("courseCustomNames");
        getXmlDao().update(corporation);
    }
}
