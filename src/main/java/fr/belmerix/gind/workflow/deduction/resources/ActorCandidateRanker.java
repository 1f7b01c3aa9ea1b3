/*
 * Pluggable strategy that turns scored actor candidates for a task into an ordered list of actors.
 * It is given the task, the surrounding objective and the campaign configuration.
 */
package fr.belmerix.gind.workflow.deduction.resources;

import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaignConfiguration;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Function;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Objective;

import java.util.List;

/**
 * It has a single abstract method, so a lambda can supply the ranking.
 */
@FunctionalInterface
public interface ActorCandidateRanker {
    /**
     * Return the candidate actors as an ordered list.
     */
    List<ResourceActor> rank(Function task,
                             Objective contextGoal,
                             List<ActorCandidate> candidates,
                             GJaxbCampaignConfiguration config) throws Exception;
}
