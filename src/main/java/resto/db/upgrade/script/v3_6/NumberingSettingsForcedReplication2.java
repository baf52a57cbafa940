/*
 * Reuses the inherited NumberingSettingsForcedReplication behavior under a different id,
 * "NumberingSettingsForcedReplication3".
 */
package resto.db.upgrade.script.v3_6;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.script.v2_5.NumberingSettingsForcedReplication;

/**
 * Вторая версия скрипта {@link NumberingSettingsForcedReplication}
 */
public class NumberingSettingsForcedReplication2 extends NumberingSettingsForcedReplication {
    @NotNull
    @Override
    public String getId() {
        return "NumberingSettingsForcedReplication3";
    }
}
