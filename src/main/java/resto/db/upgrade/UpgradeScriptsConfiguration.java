/*
 * Holds an optional migration script and an ordered list of upgrade scripts. The composite
 * constructor chains configurations: it keeps the next configuration's migration script and puts
 * the given scripts ahead of the next one's. Callers get a read-only view of the list.
 * validateIdUniqueness checks ids across that list only; the migration script is not part of the
 * check.
 */
package resto.db.upgrade;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import resto.utils.Exceptions;

/**
 * Holds a set of {@link UpgradeScript} descendants.
 */
public class UpgradeScriptsConfiguration {

    @Nullable
    private UpgradeScript migrationScript;

    private List<UpgradeScript> upgradeScripts = new ArrayList<>();

    @SuppressWarnings("unused")
    public UpgradeScriptsConfiguration() {
    }

    /**
     * Creates a composite configuration, consisting of an array of {@link UpgradeScript}
     * followed by another UpgradeScripts container
     * @param upgradeScripts Array of upgrade scripts to be executed before
     * @param next Container with upgrade scripts
     */
    public UpgradeScriptsConfiguration(List<UpgradeScript> upgradeScripts,
                                       UpgradeScriptsConfiguration next) {
        // The delegated constructor copies the given scripts first, and the next line appends the
        // scripts of next. For example, [A, B] with next holding [C] gives [A, B, C].
        this(next.migrationScript, upgradeScripts);
        this.upgradeScripts.addAll(next.upgradeScripts);
    }

    public UpgradeScriptsConfiguration(@Nullable UpgradeScript migrationScript,
                                       List<UpgradeScript> upgradeScripts) {
        this.migrationScript = migrationScript;
        // The elements are copied into this object's own list, so later changes to the caller's
        // list do not reach it.
        this.upgradeScripts.addAll(upgradeScripts);
    }

    @Nullable
    public UpgradeScript getMigrationScript() {
        return migrationScript;
    }

    public List<UpgradeScript> getUpgradeScripts() {
        // The view wraps the current list. A later setUpgradeScripts replaces the list, so views
        // taken before that call keep showing the old one.
        return Collections.unmodifiableList(upgradeScripts);
    }

    @SuppressWarnings("unused")
    public void setUpgradeScripts(List<UpgradeScript> upgradeScripts) {
        this.upgradeScripts = Lists.newArrayList(upgradeScripts);
    }

    public void validateIdUniqueness() throws IllegalStateException {
        final Map<String, UpgradeScript> scripts = Maps.newHashMap();
        for (UpgradeScript script : getUpgradeScripts()) {
            final String id = script.getId();
            if (scripts.containsKey(id)) {
                // The first repeated id stops the loop. The message names the class that
                // registered the id first and then the later one.
                throw Exceptions.illegalState(
                        "Duplicate upgrade script id '%s' is used for both %s and %s",
                        id,
                        scripts.get(id).getClass().getName(),
                        script.getClass().getName());
            }
            scripts.put(id, script);
        }
    }
}
