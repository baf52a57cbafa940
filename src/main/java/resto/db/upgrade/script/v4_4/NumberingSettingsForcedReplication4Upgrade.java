/*
 * Reuses the NumberingSettingsForcedReplication upgrade unchanged and registers it under the
 * separate identifier NumberingSettingsForcedReplication4.
 */
package resto.db.upgrade.script.v4_4;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.script.v2_5.NumberingSettingsForcedReplication;

public class NumberingSettingsForcedReplication4Upgrade extends NumberingSettingsForcedReplication {
    @Override
    public @NotNull String getId() {
        return "NumberingSettingsForcedReplication4";
    }
}
