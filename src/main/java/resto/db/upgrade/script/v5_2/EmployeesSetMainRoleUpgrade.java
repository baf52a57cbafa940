/*
 * Assigns a main role to each non-deleted User marked as employee and keeps the roles collection
 * consistent with it. mainRole references to roles that are not among the non-deleted Role
 * entities are cleared first. The users are then split into system administrators and everyone
 * else. Administrators get the admin role when their main role is null or empty, and the main role
 * is put at the head of their roles. Other employees take their single role as main role, or, when
 * only a main role exists, get roles filled from it. Each changed entity is saved separately
 * through the XML DAO.
 */
package resto.db.upgrade.script.v5_2;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;
import resto.utils.log4j.RestoLogger;

public class EmployeesSetMainRoleUpgrade extends UpgradeScript {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Override
    public void runUpgradeScript() throws Exception {
        final Collection<XMLEntity> systemUsers = new HashSet<>();
        final Collection<XMLEntity> notSystemEmployees = new HashSet<>();
        // Invalid references are cleared before classification, so the later steps see only main
        // roles that point to loaded roles or were blank.
        final Collection<XMLEntity> employees = fixUnresolvedMainRole(getEmployees());
        for (final XMLEntity employee: employees) {
            final XMLValue isSystem = employee.tryCreateProperty("system");
            final XMLValue isAdmin = employee.tryCreateProperty("administrator");
            // A user counts as system admin only when both administrator and system are non-null
            // and true. A missing or false flag sends the user to the ordinary employee path.
            if (!isAdmin.isNull() && isAdmin.getBooleanValue() && !isSystem.isNull() && isSystem.getBooleanValue()) {
                systemUsers.add(employee);
            } else {
                notSystemEmployees.add(employee);
            }
        }
        setSystemUsersMainRole(systemUsers);
        setEmployeesMainRole(notSystemEmployees);
    }

    private Collection<XMLEntity> fixUnresolvedMainRole(final Collection<XMLEntity> employees) {
        // The ids of all non-deleted roles are collected once and reused for the check on every
        // employee.
        final List<Guid> allFoundRoles = getXmlDao()
                .loadAllNotDeleted("Role", new String[0])
                .stream()
                .map(XMLEntity::getId)
                .collect(Collectors.toList());
        for (final XMLEntity employee : employees) {
            final XMLValue mainRoleProperty = employee.tryCreateProperty("mainRole");
            if (!mainRoleProperty.isNull()) {
                // Blank main-role strings are left as they are. Only non-empty references that
                // match no loaded role id are logged and cleared.
                if (mainRoleProperty.getStringValue() != null
                        && !mainRoleProperty.getStringValue().isEmpty()
                        && !allFoundRoles.contains(mainRoleProperty.getGuidValue())
                        ) {
                    LOG.warn.format("Ignoring invalid role reference: %s in User: %s",
                            mainRoleProperty.getStringValue(), employee.getId());
                    mainRoleProperty.setGuidValue(null);
                }
            }
        }
        return employees;
    }

    private Collection<XMLEntity> getEmployees() {
        final Collection<XMLEntity> employees = new HashSet<>();
        for (final XMLEntity xmlUser : getXmlDao().loadAllNotDeleted("User", new String[0])) {
            final XMLValue isEmployee = xmlUser.tryGetProperty("employee");
            // Users without an employee property, or with it false, are not processed by this
            // script at all.
            if (isEmployee != null && isEmployee.getBooleanValue()) {
                employees.add(xmlUser);
            }
        }

        return employees;
    }

    private void setSystemUsersMainRole(final Iterable<XMLEntity> systemUsers) {
        // The admin role id is fetched once and shared by all system users in this run.
        final Guid adminRoleId = getAdminRoleId();
        for (final XMLEntity systemUser: systemUsers) {
            boolean update = false;
            final XMLValue mainRoleProperty = systemUser.tryCreateProperty("mainRole");
            // An existing non-empty main role is kept. Only a null or empty-string value is
            // replaced by the admin role.
            if (mainRoleProperty.isNull() ||
                (mainRoleProperty.getStringValue() != null && mainRoleProperty.getStringValue().isEmpty())) {
                LOG.info(String.format("Setting main role for system admin user %s: %s", systemUser.getId(), adminRoleId));
                mainRoleProperty.setGuidValue(adminRoleId);
                update = true;
            }

            final XMLValue rolesProperty = systemUser.tryCreateProperty("roles");
            final Collection<Guid> roles = rolesProperty.getCollectionValue()
                    .stream()
                    .map(XMLValue::getGuidValue)
                    .collect(Collectors.toList());
            // Example: a main role A with roles [R1] gives roles [A, R1], with the main role first
            // and the existing entries after it.
            if (mainRoleProperty.getStringValue() != null && !roles.contains(mainRoleProperty.getGuidValue())) {
                LOG.info(String.format("Copying main role %s into employee.roles of employee %s", adminRoleId, systemUser.getId()));
                final Collection<XMLValue> rolesToAdd = new LinkedList<>();
                // The roles entry is a new string value named "i" holding the main role's text,
                // not the mainRole property object itself.
                final XMLValue mainRolePropertyCopy = XMLValue.newStringValue("i", mainRoleProperty.getStringValue());
                rolesToAdd.add(mainRolePropertyCopy);
                rolesToAdd.addAll(systemUser.tryCreateProperty("roles").getCollectionValue());
                rolesProperty.setCollectionValue(rolesToAdd);
                update = true;
            }
            if (update) {
                getXmlDao().update(systemUser);
            }
        }
    }

    private void setEmployeesMainRole(final Iterable<XMLEntity> employees) {
        for (final XMLEntity employee: employees) {
            boolean update = false;
            final XMLValue mainRoleProperty = employee.tryCreateProperty("mainRole");
            final XMLValue rolesProperty = employee.tryCreateProperty("roles");
            final List<Guid> roles = rolesProperty.getCollectionValue()
                    .stream()
                    .map(XMLValue::getGuidValue)
                    .collect(Collectors.toList());
            if (mainRoleProperty.isNull()) {
                // Example: roles [A, B] with no main role means the employee is logged and skipped
                // with no change, because the choice is ambiguous.
                if (roles.size() > 1) {
                    LOG.info(String.format("Unable to set main role automatically, because there're %d roles: %s, in employee %s. The main role has to be chosen manually.", roles.size(), roles, employee.getId()));
                    continue;
                }
                if (roles.isEmpty()) {
                    // empty employees.roles
                    LOG.warn.format("There're no roles and the main role is not specified for employee %s", employee.getId());
                    // The roles collection is replaced by an empty set and saved at once. The loop
                    // then continues without setting a main role.
                    final Collection<XMLValue> rolesStub = new HashSet<>();
                    rolesProperty.setCollectionValue(rolesStub);
                    getXmlDao().update(employee);
                    continue;
                }
                // Exactly one role remains at this point, so the first element is the only
                // candidate.
                final Guid roleId = roles.iterator().next();
                LOG.info(String.format("Setting main role for employee %s: %s", employee.getId(), roleId));
                mainRoleProperty.setGuidValue(roles.iterator().next());
                update = true;
            } else {
                // roles are empty, fill them from mainRoleProperty
                if (roles.isEmpty()) {
                    // The roles collection becomes a one-element list holding the mainRole
                    // property object itself.
                    rolesProperty.setCollectionValue(Collections.singletonList(mainRoleProperty));
                    update = true;
                }
            }
            if (update) {
                getXmlDao().update(employee);
            }
        }
    }
}
