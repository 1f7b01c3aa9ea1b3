/*
 * Builds the pool of actors able to fill each role from the use-case model. Each person and group
 * becomes one resource per role it holds, and a resource is kept only if its actor is available
 * under the given plans. Each role's list is then sorted by name and reordered or filtered by the
 * selection mode.
 */
package fr.belmerix.gind.workflow.deduction.resources;

import fr.belmerix.gind.workflow.deduction.AbstractDeductionStrategy;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Experience_Level;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Actor;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Group;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Person;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Role;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.edges.Plans;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResourceActor extends SimpleResource {
	/**
	 * The factory below sets this for persons, and groups keep the default false.
	 */
	public boolean isPerson = false;

	public ResourceActor(String type, String name, String id, boolean isFixed) {
		super(type, name, id, isFixed);
	}

	public boolean isPerson() {
		return isPerson;
	}

	public String toString() {
		return type + "-" + name;
	}

	public static Map<String, List<ResourceActor>> createAllAvailableActors(UsecaseModelManager uc,
			AbstractDeductionStrategy.ACTORS_SELECTION_MODE actorsSelectionMode, Plans plans) throws Exception {
		List<Person> persons = uc.findInstancesByClass(Person.class);
		List<Group> groups = uc.findInstancesByClass(Group.class);
		List<Actor<?>> actors = new ArrayList<>();
		actors.addAll(persons);
		actors.addAll(groups);

		Map<String, List<ResourceActor>> availableActors = new HashMap<>();
		for (Actor<?> actor : actors) {
			Map<Experience_Level, List<Role>> rolesByExp = actor.getRolesByExperienceLevel();
			for (List<Role> roles : rolesByExp.values()) {

				for (Role role : roles) {

					// The role key is created before the availability check, so a role held only
					// by unavailable actors still maps to an empty list.
					if (!availableActors.containsKey(role.getName())) {
						availableActors.put(role.getName(), new ArrayList<>());
					}
					// Roles are gathered across all experience levels, so the resource type is the
					// role name and the level is dropped. A role listed under two levels yields
					// two entries.
					ResourceActor ra = new ResourceActor(role.getName(), actor.getName(), actor.getId(),
							actor.isFixed());
					if (actor instanceof Person) {
						ra.isPerson = true;
					} else if (actor instanceof Group) {
						ra.isPerson = false;
					}
					if (actor.isAvailable(plans)) {
						availableActors.get(role.getName()).add(ra);
					}

				}
			}
		}

		// tri par nom croissant (alpha).
		availableActors.forEach((key, list) -> list.sort(Comparator.comparing(SimpleResource::getName)));

		if (actorsSelectionMode.equals(AbstractDeductionStrategy.ACTORS_SELECTION_MODE.PERSON_FIRST)) {
			// Boolean order puts false before true, so reversing it puts persons first. List.sort
			// is stable, so names stay ascending within each kind: group Alpha and person Beta
			// become Beta, Alpha.
			availableActors.forEach((key, list) -> list.sort(Comparator.comparing(ResourceActor::isPerson).reversed()));
		} else if (actorsSelectionMode.equals(AbstractDeductionStrategy.ACTORS_SELECTION_MODE.GROUP_FIRST)) {
			// Without reversal, groups come first, again keeping the name order inside each kind.
			availableActors.forEach((key, list) -> list.sort(Comparator.comparing(ResourceActor::isPerson)));
		} else if (actorsSelectionMode.equals(AbstractDeductionStrategy.ACTORS_SELECTION_MODE.ONLY_PERSON)) {
			// The filtering modes keep the alphabetical order, and any other mode leaves the lists
			// sorted by name only.
			availableActors.forEach((key, list) -> list.removeIf(a -> !a.isPerson));
		} else if (actorsSelectionMode.equals(AbstractDeductionStrategy.ACTORS_SELECTION_MODE.ONLY_GROUP)) {
			availableActors.forEach((key, list) -> list.removeIf(a -> a.isPerson));
		}

		return availableActors;

	}
}
