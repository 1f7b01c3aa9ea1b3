// Stand-in for the campaign manager's JAXB data-model class (the maker's module, which can't be had).
package fr.belmerix.gind.campaign.manager.data.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The potentialities chosen for one solution, and for each the functions selected to treat the
 * actualities it generates, to prevent it or to enable it.
 */
public class GJaxbCampaignConfiguration {

    private List<ImplementationPotentiality> implementationPotentiality;
    private List<EmergingOrIntrinsicPotentiality> emergingOrIntrinsicPotentiality;

    public List<ImplementationPotentiality> getImplementationPotentiality() {
        if (implementationPotentiality == null) {
            implementationPotentiality = new ArrayList<>();
        }
        return implementationPotentiality;
    }

    public List<EmergingOrIntrinsicPotentiality> getEmergingOrIntrinsicPotentiality() {
        if (emergingOrIntrinsicPotentiality == null) {
            emergingOrIntrinsicPotentiality = new ArrayList<>();
        }
        return emergingOrIntrinsicPotentiality;
    }

    /** A function selected for an objective. */
    public static class SelectedFunction {

        private String functionId;

        public String getFunctionId() {
            return functionId;
        }

        public void setFunctionId(String functionId) {
            this.functionId = functionId;
        }
    }

    /** A selected potentiality, with the objectives that treat, prevent or enable it. */
    public abstract static class SelectedPotentiality {

        private String potentialityId;
        private String potentialityName;
        private List<ObjectiveThatTreatsActualityGeneratedByPotentiality> objectiveThatTreatsActualityGeneratedByPotentiality;
        private List<ObjectiveThatPreventsPotentiality> objectiveThatPreventsPotentiality;
        private List<ObjectiveThatEnablesPotentiality> objectiveThatEnablesPotentiality;

        public String getPotentialityId() {
            return potentialityId;
        }

        public void setPotentialityId(String potentialityId) {
            this.potentialityId = potentialityId;
        }

        public String getPotentialityName() {
            return potentialityName;
        }

        public List<ObjectiveThatTreatsActualityGeneratedByPotentiality> getObjectiveThatTreatsActualityGeneratedByPotentiality() {
            if (objectiveThatTreatsActualityGeneratedByPotentiality == null) {
                objectiveThatTreatsActualityGeneratedByPotentiality = new ArrayList<>();
            }
            return objectiveThatTreatsActualityGeneratedByPotentiality;
        }

        public List<ObjectiveThatPreventsPotentiality> getObjectiveThatPreventsPotentiality() {
            if (objectiveThatPreventsPotentiality == null) {
                objectiveThatPreventsPotentiality = new ArrayList<>();
            }
            return objectiveThatPreventsPotentiality;
        }

        public List<ObjectiveThatEnablesPotentiality> getObjectiveThatEnablesPotentiality() {
            if (objectiveThatEnablesPotentiality == null) {
                objectiveThatEnablesPotentiality = new ArrayList<>();
            }
            return objectiveThatEnablesPotentiality;
        }

        public static class ObjectiveThatTreatsActualityGeneratedByPotentiality {

            private String correctiveObjectiveId;
            private List<SelectedFunction> correctiveFunctionsSelected;

            public String getCorrectiveObjectiveId() {
                return correctiveObjectiveId;
            }

            public void setCorrectiveObjectiveId(String correctiveObjectiveId) {
                this.correctiveObjectiveId = correctiveObjectiveId;
            }

            public List<SelectedFunction> getCorrectiveFunctionsSelected() {
                if (correctiveFunctionsSelected == null) {
                    correctiveFunctionsSelected = new ArrayList<>();
                }
                return correctiveFunctionsSelected;
            }
        }

        public static class ObjectiveThatPreventsPotentiality {

            private List<SelectedFunction> preventiveFunctionsSelected;

            public List<SelectedFunction> getPreventiveFunctionsSelected() {
                if (preventiveFunctionsSelected == null) {
                    preventiveFunctionsSelected = new ArrayList<>();
                }
                return preventiveFunctionsSelected;
            }
        }

        public static class ObjectiveThatEnablesPotentiality {

            private List<SelectedFunction> enablingFunctionsSelected;

            public List<SelectedFunction> getEnablingFunctionsSelected() {
                if (enablingFunctionsSelected == null) {
                    enablingFunctionsSelected = new ArrayList<>();
                }
                return enablingFunctionsSelected;
            }
        }
    }

    /** A potentiality induced by the implementation of a function. */
    public static class ImplementationPotentiality extends SelectedPotentiality {
    }

    /** A potentiality that emerges or is intrinsic to the use case. */
    public static class EmergingOrIntrinsicPotentiality extends SelectedPotentiality {
    }
}
