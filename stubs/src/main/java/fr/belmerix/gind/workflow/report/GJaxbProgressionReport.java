// Stand-in for the workflow report JAXB class (the maker's module, which can't be had).
package fr.belmerix.gind.workflow.report;

/** The progression of a deduction campaign: its status and, when it crashed, the error. */
public class GJaxbProgressionReport {

    private GJaxbError error;
    private GJaxbDeductionCampaignStatusType deductionCampaignStatus;

    public GJaxbError getError() {
        return error;
    }

    public void setError(GJaxbError error) {
        this.error = error;
    }

    public GJaxbDeductionCampaignStatusType getDeductionCampaignStatus() {
        return deductionCampaignStatus;
    }

    public void setDeductionCampaignStatus(GJaxbDeductionCampaignStatusType deductionCampaignStatus) {
        this.deductionCampaignStatus = deductionCampaignStatus;
    }
}
