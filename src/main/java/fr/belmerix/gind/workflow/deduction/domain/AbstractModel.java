package fr.belmerix.gind.workflow.deduction.domain;

import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Role;

import java.util.Collection;

/**
 * An element of a use-case model (node or edge) wrapped in its domain class.
 */
public abstract class AbstractModel {

    protected UsecaseModelManager ucManager;

    protected AbstractModel(UsecaseModelManager ucManager) {
        this.ucManager = ucManager;
    }

    public UsecaseModelManager getUcManager() {
        return ucManager;
    }

    public abstract String getId();

    public static boolean contains(Role role, Collection<Role> roles) {
        return roles != null && roles.stream().anyMatch(r -> r.getId().equals(role.getId()));
    }
}
