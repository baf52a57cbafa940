package resto.db.upgrade.script;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/**
 * Базовый класс для скриптов по правам пользователей.
 */
public abstract class PermissionUpgradeScript extends UpgradeScript {

    protected static final String PERMISSION_ALLOW = "ALLOW";
    private static final String PERMISSION_DENY = "DENY";
    private static final String PERMISSION_WHERE_RESPONSIBLE = "WHERE_RESPONSIBLE";
    private static final List<String> PERMISSION_OWNER_CLASSES =
            ImmutableList.of("User", "Role");
    private static final List<String> PERMISSION_STATES_TO_CHECK =
            ImmutableList.of(PERMISSION_ALLOW, PERMISSION_DENY, PERMISSION_WHERE_RESPONSIBLE);
    private static final String PERMISSIONS = "permissions";

    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();
        final Collection<XMLEntity> entities = getPermissionOwnersForUpdate(dao);

        // Must run before updatePermissionOwners, because the helpers below read the permissions
        // property without a null check.
        fixPermissionsField(entities);
        updatePermissionOwners(entities);
        dao.updateAll(entities);

        // On other server kinds the permission owners and their user dependencies are registered
        // for forced replication.
        if (!isChainOrStandaloneRMS()) {
            addForcedReplicationUserDependencies();
            for(String permissionOwnerClass: PERMISSION_OWNER_CLASSES) {
                addForcedReplicationClass(permissionOwnerClass);
            }
        }
    }

    /**
     * Adds empty permissions field to objects missing it.
     *
     * @param entities collection of permission owners
     * @see #getPermissionOwnersForUpdate(XMLEntityDao)
     */
    private static void fixPermissionsField(@NotNull Collection<XMLEntity> entities) {
        for (final XMLEntity entity : entities) {
            if (!entity.hasProperty(PERMISSIONS)) {
                entity.createProperty(PERMISSIONS).setMapValue(Maps.newHashMap());
            }
        }
    }

    /**
     * Replaces collection of permission owners by a subcollection of entities
     * to be updated by this script.
     * <p>
     * The default implementation returns the complete collection of all
     * user and role entities. The preprocessing in {@link #runUpgradeScript()}
     * must guarantee that all the entities store their access rights
     * in a valid <tt>permissions</tt> field.
     * <p>
     * To reduce the number of updated objects one can override this method.
     * The safest implementation is exclusion of duplicates. Dropping
     * another entities should be done with particular care.
     * <p><b>Note</b>: these changes must be reflected in
     * {@link #updatePermissionOwners(Collection)} implementation!
     *
     * @param dao xml entity DAO used for data access
     * @return collection of users and roles to be updated
     * @see #runUpgradeScript()
     */
    protected Collection<XMLEntity> getPermissionOwnersForUpdate(XMLEntityDao dao) {
        return loadAllPermissionOwners(dao);
    }

    /**
     * Меняет список полей прав пользователей.
     * Разные скрипты работают с разным кругом полей.
     *
     * @param entities все пользователи
     */
    protected abstract void updatePermissionOwners(Collection<XMLEntity> entities);

    protected static Collection<XMLEntity> loadAllUsers(XMLEntityDao dao) {
        return dao.loadAll("User");
    }

    protected static Collection<XMLEntity> loadAllRoles(XMLEntityDao dao) {
        return dao.loadAll("Role");
    }

    protected static Collection<XMLEntity> loadAllPermissionOwners(XMLEntityDao dao) {
        final Collection<XMLEntity> entities = new ArrayList<>();
        entities.addAll(loadAllRoles(dao));
        entities.addAll(loadAllUsers(dao));
        return entities;
    }

    /**
     * Groups entities by the state of one permission. All three states are always present as keys,
     * possibly with empty lists. Entities lacking the permission or holding any other state are
     * left out.
     */
    private static Map<String, List<XMLEntity>> groupByPermissionState(
            Iterable<XMLEntity> entities,
            String permission) {

        Map<String, List<XMLEntity>> result = PERMISSION_STATES_TO_CHECK
                .stream()
                .collect(Collectors.toMap(
                        permissionState -> permissionState,
                        permissionState -> Lists.newArrayList()));

        for (XMLEntity xmlEntity : entities) {
            final String permissionState =
                    decodeMap(getPermissionsProperty(xmlEntity).getMapValue()).get(permission);
            if (PERMISSION_STATES_TO_CHECK.contains(permissionState)) {
                final List<XMLEntity> permissionStateEntities = Objects.requireNonNull(result.get(permissionState));
                permissionStateEntities.add(xmlEntity);
            }
        }

        return result;
    }

    /**
     * Gives each entity the new permissions in the same state as basicPermission. For example, a
     * role with basicPermission=DENY gets the added ones as DENY. Entities without basicPermission
     * get nothing, and only chain or standalone servers are changed.
     */
    protected void addPermissionsByBasicPermission(
            Collection<XMLEntity> entities,
            String basicPermission,
            Collection<String> permissionsToAdd
    ) {
        if (isChainOrStandaloneRMS()) {
            Map<String, List<XMLEntity>> entitiesByPermissions = groupByPermissionState(entities, basicPermission);

            for (String permissionState : PERMISSION_STATES_TO_CHECK) {
                List<XMLEntity> permissionEntities = Objects.requireNonNull(entitiesByPermissions.get(permissionState));
                addPermissions(permissionEntities, permissionsToAdd, permissionState);
            }
        }
    }

    /**
     * Добавляет недостающие права в объекты
     *
     * @deprecated использовать {@link #addPermissionsByBasicPermission(Collection, String, Collection)} вместо этого
     * метода.
     *
     * @param entities коллекция объектов прав
     * @param permissionsToAdd добавляемые права
     * @param permissionState состояние прав, выставляемое для добавляемых прав
     */
    @Deprecated
    protected void addPermissions(
            Collection<XMLEntity> entities,
            Collection<String> permissionsToAdd,
            String permissionState ) {
        if (isChainOrStandaloneRMS()) {
            for (XMLEntity entity : entities) {
                final XMLValue permissionsProperty = getPermissionsProperty(entity);
                final Map<String, String> permissionsMap = decodeMap(permissionsProperty.getMapValue());
                for (String newPermission : permissionsToAdd) {
                    // Existing entries are kept, so a permission already present is never
                    // overwritten.
                    if (!permissionsMap.containsKey(newPermission)) {
                        permissionsMap.put(newPermission, permissionState);
                    }
                }
                // The map is re-encoded even when nothing was added.
                permissionsProperty.setMapValue(encodeMap(permissionsMap));
            }
        }
    }

    protected static XMLValue getPermissionsProperty(XMLEntity entity) {
        return entity.getProperty(PERMISSIONS);
    }

    /**
     * Удаляет право из объектов прав
     *
     * @param entities объекты прав
     * @param permissionToRemove удаляемое право
     */
    protected void removePermission(Collection<XMLEntity> entities, String permissionToRemove) {
        // Only entities holding the permission in one of the three known states are visited. A
        // value in any other state is left in place.
        final List<XMLEntity> entitiesToProcess
                = groupByPermissionState(entities, permissionToRemove)
                .values()
                .stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toList());

        for (XMLEntity entity : entitiesToProcess) {
            XMLValue permissionsProperty = getPermissionsProperty(entity);
            Map<String, String> permissionsMap = decodeMap(permissionsProperty.getMapValue());
            // The map is rewritten only when something was actually removed.
            if (permissionsMap.remove(permissionToRemove) != null) {
                permissionsProperty.setMapValue(encodeMap(permissionsMap));
            }
        }
    }

    /**
     * Moves the state to the new key, overwriting any state already stored under
     * newPermissionName.
     */
    protected void renamePermission(
            @NotNull Collection<XMLEntity> entities,
            @NotNull String permissionToRename,
            @NotNull String newPermissionName) {

        for (XMLEntity entity : entities) {
            XMLValue permissionsProperty = getPermissionsProperty(entity);
            Map<String, String> permissionsMap = decodeMap(permissionsProperty.getMapValue());
            if (permissionsMap.containsKey(permissionToRename)) {
                String permissionState = permissionsMap.remove(permissionToRename);
                permissionsMap.put(newPermissionName, permissionState);
                permissionsProperty.setMapValue(encodeMap(permissionsMap));
            }
        }
    }

}
