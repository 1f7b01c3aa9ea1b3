package fr.belmerix.gind.workflow.deduction.campaign;

/**
 * A result a deduction campaign posts on its results queue while it runs (progress or error).
 */
public abstract class CampaignResult {
}
