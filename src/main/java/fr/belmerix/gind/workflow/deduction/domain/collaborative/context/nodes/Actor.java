package fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A resource that can perform a task (a person or a group), member of groups ({@code Member_Of}).
 */
public class Actor<T> extends Resource<T> {

    public Actor(GJaxbNode model, UsecaseModelManager uc) {
        super(model, uc);
    }

    public List<Group> getGroups() {
        List<Group> groups = new ArrayList<>();
        for (GJaxbEdge memberOf : ucManager.edgesFrom(getId(), "Member_Of")) {
            groups.add(ucManager.wrapperOf(memberOf.getTarget()));
        }
        return groups;
    }
}
