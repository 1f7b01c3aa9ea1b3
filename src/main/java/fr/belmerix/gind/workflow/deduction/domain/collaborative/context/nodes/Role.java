package fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.workflow.deduction.domain.AbstractNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;

/**
 * A role of the use-case model (node {@code Role}): played by resources ({@code Plays}), required by functions ({@code Requires}).
 */
public class Role extends AbstractNodeModel<Role> {

    public Role(GJaxbNode model, UsecaseModelManager uc) {
        super(model, uc);
    }
}
