/*
 * Moves eventsDaysToStore from the CafeSetup singleton's backupSettings into a new
 * cleanEventsSettings node. The old value, or 60 when it is absent, is read and removed from
 * backupSettings first. Then, only if cleanEventsSettings is missing, that node is created with
 * empty daysOfWeek and timesOfDay sets and that day count, and the entity is saved.
 */
package resto.db.upgrade.script.v5_0;

import java.util.HashSet;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class CleanEventsUpgrade extends UpgradeScript {

  @Override
  public void runUpgradeScript() throws Exception {
    // В объекте CafeSetup, node backupSettings, присутствует параметр eventsDaysToStore, который теперь переехал в cleanEventsSettings.

    XMLEntityDao xmlDao = getXmlDao();

    // Предподготовка, берем значение параметра eventsDaysToStore
    XMLEntity cafeSetup = xmlDao.tryLoadSingleton("CafeSetup");
    if (cafeSetup == null) {
      log().info("Entity CafeSetup not found, nothing to do");
      return;
    }

    // This default retention applies when backupSettings or its eventsDaysToStore entry is
    // missing.
    int eventsDaysToStore = 60;

    XMLValue backupSettings = cafeSetup.tryGetProperty("backupSettings");
    if (backupSettings != null) {
      if (backupSettings.hasProperty("eventsDaysToStore")) {
        eventsDaysToStore = backupSettings.getProperty("eventsDaysToStore").getIntValue();
        // The old entry is deleted right after it is read, so the value is kept in only one place.
        backupSettings.deleteProperty("eventsDaysToStore");
      }
    }

    // 1) Создаем cleanEventsSettings
    XMLValue cleanEventsSettings = cafeSetup.tryGetProperty("cleanEventsSettings");
    if (cleanEventsSettings == null) {
      cleanEventsSettings = cafeSetup.createProperty("cleanEventsSettings");
      XMLValue daysOfWeek = cleanEventsSettings.createProperty("daysOfWeek");
      daysOfWeek.setCollectionValue(new HashSet<Object>());
      XMLValue timesOfDay = cleanEventsSettings.createProperty("timesOfDay");
      timesOfDay.setCollectionValue(new HashSet<Object>());
      cleanEventsSettings.createProperty("eventsDaysToStore").setIntValue(eventsDaysToStore);
      // The save happens only in this branch, so removing the entry from backupSettings is
      // persisted only when cleanEventsSettings is created here.
      xmlDao.saveOrUpdate(cafeSetup);
    }
  }
}
