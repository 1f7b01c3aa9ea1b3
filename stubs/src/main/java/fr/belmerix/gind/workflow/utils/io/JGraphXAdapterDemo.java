// Stand-in for the maker's JGraphX graph window (the maker's workflow-utils module, which can't be had):
// a plain stand-in, no renderer: it prints the graph as text to System.out.
package fr.belmerix.gind.workflow.utils.io;

import org.jgrapht.Graph;
import org.jgrapht.graph.DefaultEdge;

public class JGraphXAdapterDemo {

    private final String title;

    public JGraphXAdapterDemo(String title) {
        this.title = title;
    }

    public void show(Graph<SimpleNode, DefaultEdge> g) {
        StringBuilder out = new StringBuilder("== ").append(title).append(" ==\n");
        out.append("vertices: ").append(g.vertexSet()).append('\n');
        for (DefaultEdge e : g.edgeSet()) {
            out.append(g.getEdgeSource(e)).append(" -> ").append(g.getEdgeTarget(e)).append('\n');
        }
        System.out.print(out);
    }
}
