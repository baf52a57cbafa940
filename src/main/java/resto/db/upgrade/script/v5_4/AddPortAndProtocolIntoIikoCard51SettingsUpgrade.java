/*
 * Marks every IikoCard51Settings record except the one with the predefined id as deleted, then
 * adds mqPort and mqProtocol to the remaining singleton if they are missing.
 * useDefaultMqCredentials decides the values: true leaves both null, false sets the RabbitMQ
 * defaults. The settings are saved, and a replicating RMS then also forces replication of the
 * class. Deletion runs first so that at most the predefined record is left undeleted when the
 * singleton is loaded.
 */
package resto.db.upgrade.script.v5_4;

import java.util.List;
import java.util.Objects;

import resto.db.PredefinedGuids;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/**
 * Убираем лишние записи IikoCard51Settings. В главном рмс остается только запись с предопределённым ID.
 * Дополняем запись IikoCard51Settings полями mqPort и mqProtocol.
 */
public class AddPortAndProtocolIntoIikoCard51SettingsUpgrade extends UpgradeScript {
    /**
     * Written to mqPort only when the settings do not use the default MQ credentials.
     */
    private static final int DEFAULT_RABBITMQ_PORT = 5672;
    private static final String DEFAULT_RABBITMQ_PROTOCOL = "amqp";
    private static final String MQ_PORT_FIELD_NAME = "mqPort";
    private static final String MQ_PROTOCOL_FIELD_NAME = "mqProtocol";


    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        final List<XMLEntity> allIikoCard51Settings = dao.loadAll("IikoCard51Settings");
        deleteAllSettingsExceptPredefined(dao, allIikoCard51Settings);

        final XMLEntity iikoCard51Settings = dao.tryLoadSingleton("IikoCard51Settings");
        if (iikoCard51Settings == null) {
            log().warn.format("IikoCard51Settings not found, skipping upgrade");
            return;
        }

        // getProperty is used here rather than tryGetProperty, so the settings must carry
        // useDefaultMqCredentials.
        final boolean useDefaultMqCredentials = iikoCard51Settings.getProperty("useDefaultMqCredentials").getBooleanValue();
        XMLValue mqPort = iikoCard51Settings.tryGetProperty(MQ_PORT_FIELD_NAME);
        // An existing mqPort, even a null one, is kept as is. Example: with
        // useDefaultMqCredentials false and no mqPort, the result is mqPort 5672 and, below,
        // mqProtocol amqp; with true, both properties are created as null.
        if (mqPort == null) {
            mqPort = iikoCard51Settings.createProperty(MQ_PORT_FIELD_NAME);
            if (useDefaultMqCredentials) {
                mqPort.makeNull();
            } else {
                mqPort.setIntValue(DEFAULT_RABBITMQ_PORT);
            }
        }


        XMLValue mqProtocol = iikoCard51Settings.tryGetProperty(MQ_PROTOCOL_FIELD_NAME);
        if (mqProtocol == null) {
            mqProtocol = iikoCard51Settings.createProperty(MQ_PROTOCOL_FIELD_NAME);
            if (useDefaultMqCredentials) {
                mqProtocol.makeNull();
            } else {
                mqProtocol.setStringValue(DEFAULT_RABBITMQ_PROTOCOL);
            }
        }

        dao.update(iikoCard51Settings);

        // Replication is forced only after the local cleanup and save have run.
        if (isReplicatingRMS()) {
            addForcedReplicationClass("IikoCard51Settings");
        }
    }

    // помечает удалёнными все настройки, кроме предопределённой записи
    private static void deleteAllSettingsExceptPredefined(XMLEntityDao dao, Iterable<XMLEntity> iikoCard51Settings) {
        for (XMLEntity settings : iikoCard51Settings) {
            // Objects.equals tolerates a null id. The predefined record is skipped and stays as it
            // is.
            if (Objects.equals(settings.getId(), PredefinedGuids.IIKOCARD51_SETTINGS.getId())) {
                continue;
            }
            settings.setDeleted(true);
            dao.update(settings);
        }
    }
}
