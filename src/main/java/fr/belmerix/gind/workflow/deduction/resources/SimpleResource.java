/*
 * Groups the goods and persons of a use case into lists of candidate resources for a plan, keyed
 * by model type and by role name. Only resources available for the plan are listed. Only those
 * also acting on the assets impacted by the objective are listed under their roles. Entries are
 * plain value holders whose identity is the resource id alone, so one resource can appear under
 * several keys as equal objects.
 */
package fr.belmerix.gind.workflow.deduction.resources;

import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Experience_Level;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Good;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Person;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Role;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.edges.Plans;
import fr.belmerix.gind.workflow.utils.indicators.HLKPILFnctSpecificMethod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one candidate as listed under one key: the key label in type, plus the display name, model
 * id and fixed flag copied from the good or person.
 */
public class SimpleResource {

    private static final Logger LOG = LoggerFactory.getLogger(SimpleResource.class.getName());

    /**
     * The only field used by equals and hashCode, so two entries built from the same good under
     * different keys compare equal.
     */
    String id;
    /**
     * Either the local part of the model type or a role name, matching the map key the entry is
     * filed under.
     */
    String type;
    String name;
    boolean isFixed = false;

    public SimpleResource(String type, String name, String id, boolean isFixed) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.isFixed = isFixed;
    }

    @Override
    public int hashCode() {
        // Hashes the id alone to stay consistent with equals; a null id hashes to a fixed value
        // and equals any other null-id entry.
        return Objects.hash(id);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SimpleResource other = (SimpleResource) obj;
        return Objects.equals(id, other.id);
    }

    @Override
    public String toString() {
        // For example, type "Truck" and name "T1" give "Truck-T1".
        return this.type + "-" + this.name;
    }

    public String getName() {
        return this.name;
    }


    /**
     * Walks goods, then persons. A type key is created for every instance seen, so a type whose
     * instances are all unavailable still maps to an empty list. A role key appears only when an
     * available, acting resource holds that role.
     */
    public static Map<String, List<SimpleResource>> createAllAvailableResources(UsecaseModelManager uc, Plans plans) throws Exception {
        Map<String, List<SimpleResource>> availableResources = new HashMap<>();
        List<Good> goods = uc.findInstancesThatInheritOf(GenericModelHelper.collab("Good"), Good.class);
        List<Person> persons = uc.findInstancesThatInheritOf(GenericModelHelper.collab("Person"), Person.class);

        // Find the resources acting on the assets impacted by the objective (null means no restriction)
        // Resources not acting on these assets are still listed under their type, but not under their roles
        Set<String> actingResourceIds = HLKPILFnctSpecificMethod.findResourceIdsActingOnAssetsImpactedBy(plans.getObjective(),
                uc.getCollaborationName(), uc.getKnowledgeSpaceName(), uc.getCoreClient(), true);

        for (Good good : goods) {

            boolean isAvailable = good.isAvailable(plans);
            boolean isActing = (actingResourceIds == null) || actingResourceIds.contains(good.getId());

            LOG.debug("[DEBUG-RESOURCE-ELIGIBILITY] good='{}' (id={}) isAvailable={} isActingOnImpactedAsset={}",
                    good.getName(), good.getId(), isAvailable, isActing);

            // Creating the key before the availability check is what makes unavailable types show
            // up with an empty list.
            if (!availableResources.containsKey(good.getModel().getType().getLocalPart())) {
                availableResources.put(good.getModel().getType().getLocalPart(), new ArrayList<>());
            }

            // An unavailable good gets neither its type entry nor any role entry, whatever its
            // acting status.
            if (isAvailable) {
                availableResources.get(good.getModel().getType().getLocalPart()).add(
                        new SimpleResource(good.getModel().getType().getLocalPart(), good.getName(), good.getId(), good.isFixed()));
                if (isActing) {
                    Map<Experience_Level, List<Role>> rolesByExp = good.getRolesByExperienceLevel();
                    LOG.debug("[DEBUG-RESOURCE-ELIGIBILITY] good='{}' rolesByExperienceLevel={}", good.getName(), rolesByExp);
                    // Put role names as resource candidates
                    for (List<Role> roles : rolesByExp.values()) {
                        // Each role found is filed under its name with the good's own name, id and
                        // fixed flag, so a role list mixes goods and persons that share the role.
                        for (Role role : roles) {
                            if (!availableResources.containsKey(role.getName())) {
                                availableResources.put(role.getName(), new ArrayList<>());
                            }
                            availableResources.get(role.getName())
                                    .add(new SimpleResource(role.getName(), good.getName(), good.getId(), good.isFixed()));
                        }
                    }
                }
            }
        }
        // Persons go through the same type, availability and acting rules as goods, reusing the
        // same acting-id set.
        for (Person person : persons) {
            if (!availableResources.containsKey(person.getModel().getType().getLocalPart())) {
                availableResources.put(person.getModel().getType().getLocalPart(), new ArrayList<>());
            }
            if (person.isAvailable(plans)) {
                availableResources.get(person.getModel().getType().getLocalPart()).add(
                        new SimpleResource(person.getModel().getType().getLocalPart(), person.getName(), person.getId(), person.isFixed()));
                if ((actingResourceIds == null) || actingResourceIds.contains(person.getId())) {
                    // Put role names as resource candidates
                    Map<Experience_Level, List<Role>> rolesByExp = person.getRolesByExperienceLevel();
                    for (List<Role> roles : rolesByExp.values()) {
                        for (Role role : roles) {
                            if (!availableResources.containsKey(role.getName())) {
                                availableResources.put(role.getName(), new ArrayList<>());
                            }
                            availableResources.get(role.getName()).add(
                                    new SimpleResource(role.getName(), person.getName(), person.getId(), person.isFixed()));
                        }
                    }
                }
            }
        }
        // Sorts every list by name, so the order no longer depends on model order. List.sort is
        // stable, so entries with equal names keep insertion order, goods ahead of persons.
        availableResources.forEach((key, list) -> list.sort(Comparator.comparing(SimpleResource::getName)));
        return availableResources;
    }

}
