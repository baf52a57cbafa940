/*
 * Finds roles whose id is the named Role_FFC guid or whose code is FFC, and changes their name
 * resource key from DbSetup_Role_SG1 to DbSetup_Role_FFC. A role is written back only when the
 * helper reports a change.
 */
package resto.db.upgrade.script.v4_3;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;
import resto.db.upgrade.script.helpers.LocalizedValueHelper;

public class FixRoleNameFfcUpgrade extends UpgradeScript {

	private static final String ROLE_DEFAULT_CODE = "FFC";
	private static final Guid ROLE_DEFAULT_ID = Guid.named("Role_FFC");
	private static final String INVALID_KEY = "DbSetup_Role_SG1";
	private static final String CORRECT_KEY = "DbSetup_Role_FFC";

	@Override
	public void runUpgradeScript() throws Exception {
		for (final XMLEntity role : getXmlDao().loadAll("Role")) {
			final XMLValue codeProperty = role.tryGetProperty("code");
			// A role matches on either id or code; tryGetProperty may return null when a role has
			// no code.
			if (ROLE_DEFAULT_ID.equals(role.getId()) ||
					(codeProperty != null && ROLE_DEFAULT_CODE.equals(codeProperty.getStringValue()))) {
				final boolean modified = LocalizedValueHelper.changeNameResourceIdIfEquals(role, INVALID_KEY, CORRECT_KEY);
				if (modified) {
					getXmlDao().update(role);
				}
			}
		}
	}
}
