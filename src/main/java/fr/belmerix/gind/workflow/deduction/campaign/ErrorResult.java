package fr.belmerix.gind.workflow.deduction.campaign;

import fr.belmerix.gind.workflow.report.GJaxbErrorReport;

/**
 * An error met by a deduction campaign, with its report.
 */
public class ErrorResult extends CampaignResult {

    private final GJaxbErrorReport report;

    public ErrorResult(GJaxbErrorReport report) {
        this.report = report;
    }

    public GJaxbErrorReport getReport() {
        return report;
    }
}
