// Stand-in for the workflow report JAXB enum (the maker's module, which can't be had).
package fr.belmerix.gind.workflow.report;

public enum GJaxbDeductionCampaignStatusType {
    STARTED,
    FINISHED,
    CRASHED
}
