// Stand-in for the KPIL function interpreter (the maker's workflow utils module, which can't be had):
// a plain stand-in that evaluates the arithmetic expression returned by the method.
package fr.belmerix.gind.workflow.utils.indicators;

import fr.belmerix.gind.dsl.kpil.parser.function.ast.body.MethodDeclaration;
import fr.belmerix.gind.gov.core.client.CoreClient;
import fr.belmerix.gind.modeler.genericmodel.GJaxbIndicatorValueType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbTheoricValue;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Function;

/** Evaluates a KPIL method into a precise theoric value. */
public class HLKPILFnctInterpretor {

    /** The core client is not read: the arithmetic needs no model. */
    public HLKPILFnctInterpretor(CoreClient coreClient) {
    }

    /** The value returned by the method: its expression evaluated, as a precise theoric value. */
    public GJaxbIndicatorValueType interpret(MethodDeclaration method, Function function, HLKPILFnctInterpretorContext context) {
        GJaxbTheoricValue value = new GJaxbTheoricValue();
        value.setPrecise((float) method.evaluate());
        GJaxbIndicatorValueType result = new GJaxbIndicatorValueType();
        result.setTheoricValue(value);
        return result;
    }
}
