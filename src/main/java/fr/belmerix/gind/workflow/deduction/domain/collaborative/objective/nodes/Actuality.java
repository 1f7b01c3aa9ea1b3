package fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;

/**
 * A problem that is there (an actuality), possibly created by a potentiality.
 */
public class Actuality extends Problem<Actuality> {

    public Actuality(GJaxbNode model, UsecaseModelManager uc) {
        super(model, uc);
    }
}
