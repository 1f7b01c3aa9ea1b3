// Stand-in for the client of the core server (the maker's module and server, which can't be had).
package fr.belmerix.gind.gov.core.client;

/** Handed around by the planner; nothing calls a member of it. */
public class CoreClient {

    public CoreClient() {
    }
}
