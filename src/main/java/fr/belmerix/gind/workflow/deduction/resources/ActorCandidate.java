/*
 * An immutable pairing of a resource actor with an expertise score, so rankers can compare
 * candidates. The id accessor reads the wrapped actor's id field directly.
 */
package fr.belmerix.gind.workflow.deduction.resources;

public final class ActorCandidate {
    private final ResourceActor actor;
    private final double expertise;

    public ActorCandidate(ResourceActor actor, double expertise) {
        this.actor = actor;
        this.expertise = expertise;
    }

    public ResourceActor getActor() {
        return actor;
    }

    public String getActorId() {
        return actor.id;
    }

    public double getExpertise() {
        return expertise;
    }
}
