package fr.belmerix.gind.workflow.deduction.campaign;

import fr.belmerix.gind.workflow.report.GJaxbProgressionReport;

/**
 * A progress step of a deduction campaign, with its progression report.
 */
public class ProgressResult extends CampaignResult {

    private final GJaxbProgressionReport report;

    public ProgressResult(GJaxbProgressionReport report) {
        this.report = report;
    }

    public GJaxbProgressionReport getReport() {
        return report;
    }
}
