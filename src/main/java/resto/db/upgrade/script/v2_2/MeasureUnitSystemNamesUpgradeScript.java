/*
 * Stamps a systemName property onto four measure units, one for each map key. Each unit is first
 * looked up by an id built from its key. If that fails, it is found by matching its display name,
 * ignoring case, against the map value. The unit is then updated in place. A unit found neither
 * way stops the script with an illegal-state error.
 */
package resto.db.upgrade.script.v2_2;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.springframework.util.StringUtils;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.utils.Exceptions;

public class MeasureUnitSystemNamesUpgradeScript extends UpgradeScript {
    /**
     * Maps each system name to the display name used by the fallback lookup.
     */
    @NonNls
    private static final Map<String, String> SYSTEM_NAMES = ImmutableMap.of(
            "kg", "кг",
            "lt", "л",
            "portion", "порц",
            "pieces", "шт");

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        for (String systemName : SYSTEM_NAMES.keySet()) {
            // For the key kg the id text is 'measureUnitKg', with the quote marks included,
            // because StringUtils.capitalize uppercases only the first letter.
            final XMLEntity unit = dao.tryLoad(Guid.parseUUID("'measureUnit" + StringUtils.capitalize(systemName) + "'"));
            final XMLEntity measureUnit = unit == null ? findMeasureUnitByName(SYSTEM_NAMES.get(systemName)) : unit;
            measureUnit.getOrCreateProperty("systemName").setStringValue(systemName);
            dao.update(measureUnit);
        }
    }

    @NotNull
    private XMLEntity findMeasureUnitByName(String name) {
        for (XMLEntity measureUnit : getXmlDao().loadAll("MeasureUnit")) {
            // The first unit whose name matches, ignoring case, is returned even when several
            // units match.
            if (name.equalsIgnoreCase(measureUnit.getProperty("name").getStringValue())) return measureUnit;
        }
        throw Exceptions.illegalState("Measure unit %s not found", name);
    }
}
