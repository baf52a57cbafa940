/*
 * Ensures that a PetroleumSessionClosing entity exists under a fixed id derived from a name. When
 * tryLoad finds nothing, a fresh entity is built and saved; an existing one is left untouched.
 */
package resto.db.upgrade.script.v2_1;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class CreatePetroleumSessionClosing extends UpgradeScript {
    static final Guid PETROLEUM_SESSION_CLOSING_ID = Guid.named("petroleumSessionClosing");
    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();
        final XMLEntity petroleumSessionClosing = dao.tryLoad(PETROLEUM_SESSION_CLOSING_ID);
        if (petroleumSessionClosing == null) {
            dao.save(createPetroleumSessionClosing());
        }
    }

    /**
     * The id is always PETROLEUM_SESSION_CLOSING_ID and the state starts as NORMAL. causingSession
     * and terminalId get new Guid.next() values on every call, so two built entities differ in
     * those two fields.
     */
    @NotNull
    static XMLEntity createPetroleumSessionClosing() {
        XMLEntity session = XMLEntity.newEntity("PetroleumSessionClosing", PETROLEUM_SESSION_CLOSING_ID);
        session.createProperty("state").setText("NORMAL");
        session.createProperty("causingSession").setGuidValue(Guid.next());
        session.createProperty("terminalId").setGuidValue(Guid.next());
        return session;
    }
}
