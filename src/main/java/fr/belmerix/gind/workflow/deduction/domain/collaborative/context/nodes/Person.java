package fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;

/**
 * A person of the use-case model (node {@code Person}).
 */
public class Person extends Actor<Person> {

    public Person(GJaxbNode model, UsecaseModelManager uc) {
        super(model, uc);
    }
}
