package fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;

/**
 * A good of the use-case model (node {@code Good}, or {@code Machine}, a kind of good).
 */
public class Good extends Resource<Good> {

    public Good(GJaxbNode model, UsecaseModelManager uc) {
        super(model, uc);
    }
}
