/*
 * Renders a ScheduleProcess as text in three ways. convertToJGraphT builds a directed graph of
 * placed tasks with added Start and End nodes, which generateAscii exports as DOT text and, when
 * the JUnit flag is set, also passes to the JGraphXAdapterDemo instance. generateGraphAscii and
 * printGraphAligned instead walk direct successors breadth-first from the start events, group
 * tasks by level and lay out one line per level. The singleton creates that JGraphXAdapterDemo
 * instance only if the flag is set when it is first accessed.
 */
package fr.belmerix.gind.workflow.deduction.scheduler.io;

import fr.belmerix.gind.workflow.deduction.scheduler.ScheduleProcess;
import fr.belmerix.gind.workflow.deduction.scheduler.ScheduleTask;
import fr.belmerix.gind.workflow.utils.io.JGraphXAdapterDemo;
import fr.belmerix.gind.workflow.utils.io.ProcessConsoleGraphPrinter;
import fr.belmerix.gind.workflow.utils.io.SimpleNode;

import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;

import org.jgrapht.Graph;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.nio.dot.DOTExporter;

public class ScheduleProcessConsoleGraphPrinter {

	private static ScheduleProcessConsoleGraphPrinter INSTANCE = null;
	private JGraphXAdapterDemo applet = null;

	private ScheduleProcessConsoleGraphPrinter() {
		if (ProcessConsoleGraphPrinter.IN_JUNIT_TEST) {
			applet = new JGraphXAdapterDemo("Schedule Process");
		}
	}

	public static ScheduleProcessConsoleGraphPrinter getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new ScheduleProcessConsoleGraphPrinter();
		}
		return INSTANCE;
	}

	public String generateAscii(ScheduleProcess process) {
		var g = convertToJGraphT(process);

		// Each vertex's DOT id is its SimpleNode's toString.
		DOTExporter<SimpleNode, DefaultEdge> exporter = new DOTExporter<>(v -> v.toString());
		Writer writer = new StringWriter();
		exporter.exportGraph(g, writer);
		if (ProcessConsoleGraphPrinter.IN_JUNIT_TEST) {
			applet.show(g);
		}
		return writer.toString();
	}

	public Graph<SimpleNode, DefaultEdge> convertToJGraphT(ScheduleProcess process) {
		Graph<SimpleNode, DefaultEdge> g = new DefaultDirectedGraph<>(DefaultEdge.class);
		// Keyed by task id so the edge pass can find nodes; Start and End use their literal names
		// as keys.
		Map<String, SimpleNode> cachesNodes = new HashMap<String, SimpleNode>();

		// Add special start and end scheduleTasks
		cachesNodes.put("Start", new SimpleNode("Start"));
		cachesNodes.put("End", new SimpleNode("End"));
		g.addVertex(cachesNodes.get("Start"));
		g.addVertex(cachesNodes.get("End"));

		// Add nodes (tasks)
		for (ScheduleTask t : process.getPlacedTasks()) {
			cachesNodes.put(t.id, new SimpleNode(t.name));
			g.addVertex(cachesNodes.get(t.id));
			
			// Start events get an edge from Start and end events an edge to End; a task can have
			// both.
			if(t.isStartEvent()) {
				g.addEdge(cachesNodes.get("Start"), cachesNodes.get(t.id));
			}
			if(t.isEndEvent()) {
				g.addEdge(cachesNodes.get(t.id), cachesNodes.get("End"));
			}
		}

		// Add edges (dependencies)
		for (ScheduleTask t : process.getPlacedTasks()) {
			// All nodes exist before this pass, so edge order doesn't matter. A dependency listed
			// on both sides is added once, because DefaultDirectedGraph rejects parallel edges.
			for (ScheduleTask preT : t.getDirectPredecessors()) {
				g.addEdge(cachesNodes.get(preT.id), cachesNodes.get(t.id));
			}
			for (ScheduleTask succT : t.getDirectSuccessors()) {
				g.addEdge(cachesNodes.get(t.id), cachesNodes.get(succT.id));
			}
		}

		return g;
	}

	public static String generateGraphAscii(ScheduleProcess process) {
		// A task's level is its hop count on the shortest successor path from any start event,
		// fixed on the first visit. With no start events the result is an empty string.
		Map<ScheduleTask, Integer> levels = new HashMap<ScheduleTask, Integer>();
		Queue<ScheduleTask> queue = new LinkedList<>();
		Map<Integer, List<ScheduleTask>> levelMap = new TreeMap<>();
		queue.addAll(process.getStartEvents());
		for (ScheduleTask t : process.getStartEvents()) {
			levels.put(t, 0);
		}

		// BFS to assign levels
		while (!queue.isEmpty()) {
			ScheduleTask current = queue.poll();
			int level = levels.get(current);

			levelMap.putIfAbsent(level, new ArrayList<>());
			levelMap.get(level).add(current);

			for (ScheduleTask successor : current.getDirectSuccessors()) {
				if (!levels.containsKey(successor)) {
					queue.add(successor);
					levels.put(successor, level + 1);
				}
			}
		}

		// Render the graph with ASCII arrows
		StringBuilder output = new StringBuilder();
		int spacing = 10; // Adjust spacing for readability

		// Levels run without gaps from 0, since each new one is an existing level plus one, so
		// get(i) finds every row in order.
		for (int i = 0; i < levelMap.size(); i++) {
			List<ScheduleTask> tasks = levelMap.get(i);
			StringBuilder row = new StringBuilder();
			StringBuilder connections = new StringBuilder();

			for (ScheduleTask task : tasks) {
				// With spacing 10, "Cut" is padded to ten characters; longer names are not
				// shortened, which shifts later columns.
				row.append(String.format("%-" + spacing + "s", task.name)); // Align nodes
				if (!task.getDirectSuccessors().isEmpty()) {
					// Each task with successors adds five vertical bars and a down arrow, so the
					// arrow line can be shorter than the row.
					connections.append("\u2502".repeat(spacing / 2)).append("\u2193  "); // Arrow down to connect levels
				}
			}

			output.append(row).append("\n");
			if (!connections.isEmpty()) {
				output.append(connections).append("\n"); // Print arrow line
			}
		}

		return output.toString();
	}
	
	/**
	 * Same breadth-first levelling as generateGraphAscii, but tasks in a row are joined by right
	 * arrows, and each line is printed to standard output and also added to the returned text.
	 */
	public static String printGraphAligned(ScheduleProcess process) {
		StringBuffer buffer = new StringBuffer();
		Map<ScheduleTask, Integer> levels = new HashMap<ScheduleTask, Integer>();
		Queue<ScheduleTask> queue = new LinkedList<>();
		Map<Integer, List<ScheduleTask>> levelMap = new TreeMap<>();
		queue.addAll(process.getStartEvents());
		for (ScheduleTask t : process.getStartEvents()) {
			levels.put(t, 0);
		}

		// BFS to assign levels
		while (!queue.isEmpty()) {
			ScheduleTask current = queue.poll();
			int level = levels.get(current);

			levelMap.putIfAbsent(level, new ArrayList<>());
			levelMap.get(level).add(current);

			for (ScheduleTask successor : current.getDirectSuccessors()) {
				if (!levels.containsKey(successor)) {
					queue.add(successor);
					levels.put(successor, level + 1);
				}
			}
		}

		// Fixed column width for task names
		int maxWidth = 10;

		// Print tasks with aligned arrows
		List<List<String>> formattedLevels = new ArrayList<>();
		// TreeMap values come in ascending level order.
		for (List<ScheduleTask> tasks : levelMap.values()) {
			List<String> formattedRow = new ArrayList<>();
			for (ScheduleTask task : tasks) {
				formattedRow.add(String.format("%-" + maxWidth + "s", task.name)); // Align each task name
			}
			formattedLevels.add(formattedRow);
		}

		// Print formatted output with alignment
		for (int i = 0; i < formattedLevels.size(); i++) {
			System.out.println(String.join(" \u2192 ", formattedLevels.get(i)));
			buffer.append(String.join(" \u2192 ", formattedLevels.get(i)) + "\n");

			// Add vertical alignment for arrows
			if (i < formattedLevels.size() - 1) {
				int lineLength = formattedLevels.get(i).size();
				System.out.println("\u2502  ".repeat(lineLength) + "\u2514\u2500\u2500\u2192");
				buffer.append("\u2502  ".repeat(lineLength) + "\u2514\u2500\u2500\u2192\n");
			}
		}
		return buffer.toString();
	}
}
