/*
 * Gives every wrapped node or edge one way to read and write its named properties, through the
 * property list that each subclass exposes, and keeps the manager that created it. Subclasses
 * supply the id and the list, and all reads and writes go through name lookups in
 * GenericModelHelper.
 */
package fr.belmerix.gind.workflow.deduction.domain;

import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Role;

import java.util.Collection;
import java.util.List;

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

    /** The properties of the wrapped node or edge. */
    protected abstract List<GJaxbProperty> properties();

    public String getName() {
        return getProperty("name");
    }

    public String getProperty(String name) {
        // Gives null both when no property of that name is found and when the property has a null
        // value.
        GJaxbProperty p = GenericModelHelper.findProperty(name, properties());
        return p != null ? p.getValue() : null;
    }

    public void setProperty(String name, String value) {
        // The result is dereferenced at once, so the lookup with true has to yield a property even
        // when none of that name exists yet.
        GenericModelHelper.findProperty(name, properties(), true).setValue(value);
    }

    public static boolean contains(Role role, Collection<Role> roles) {
        // Compares by id rather than by identity, so two wrappers of the same node match. A null
        // collection gives false, while a null role throws once the collection is non-empty.
        return roles != null && roles.stream().anyMatch(r -> r.getId().equals(role.getId()));
    }
}
