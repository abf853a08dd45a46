/*
 * Reorders a graph's "children" array with Kahn's algorithm, driven by the "from" and "to" fields
 * of its "edges". A priority queue of child indexes breaks ties in favour of the earlier child.
 * Any children the algorithm cannot release are appended at the end, so the output always holds
 * every child exactly once. The output is a new array, and the input object is left as it was.
 */
package ucd.pacc.parser.json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonValue;

/**
 * Orders the children of a process graph object so that each step comes after the steps whose
 * edges lead to it.
 */
final class JsonStepSorter {

    private JsonStepSorter() {
    }

    /**
     * Returns every child, the finish included. A child is taken once all the edges into it have
     * been taken; of the children ready at the same time, the one listed first in "children" goes
     * first, so an order that already fits the edges is kept. Edges without "from" (start edges)
     * and edges naming no child are left out. Children caught in a cycle, or reached only from one,
     * follow at the end in their original order; CheckNoCyclesProcessor reports the cycle later.
     */
    static JsonArray topologicalSort(JsonObject graphJson) {
        // The graph must have a "children" array.
        final List<JsonObject> children = graphJson.getJsonArray("children").getValuesAs(JsonObject.class);

        // Edges name their ends by the child's "name"; the first child of a name wins.
        final Map<String, Integer> indexByName = new HashMap<>();
        for (int i = 0; i < children.size(); ++i) {
            final String name = children.get(i).getString("name", null);
            if (name != null) {
                // A child without a string "name" gets no entry, so edges cannot refer to it and
                // it sorts by position alone.
                indexByName.putIfAbsent(name, i);
            }
        }

        final List<List<Integer>> successors = new ArrayList<>();
        children.forEach(child -> successors.add(new ArrayList<>()));
        // inDegree counts the edges into each child; a child is ready when its count reaches zero.
        final int[] inDegree = new int[children.size()];

        final JsonArray edges = graphJson.getJsonArray("edges");
        if (edges != null) {
            for (JsonValue value : edges) {
                if (!(value instanceof JsonObject)) {
                    continue;
                }
                final JsonObject edge = (JsonObject) value;
                // A missing "from" gives a null key, and HashMap.get(null) returns null here, so
                // start edges drop out at the check below.
                final Integer from = indexByName.get(edge.getString("from", null));
                final Integer to = indexByName.get(edge.getString("to", null));
                if (from != null && to != null) {
                    successors.get(from).add(to);
                    // A repeated edge is counted twice and also released twice, so it never blocks
                    // a child.
                    ++inDegree[to];
                }
            }
        }

        // The queue holds indexes, so the smallest index, the earliest child, is polled first. For
        // example, with children A, B, C and the single edge B to A, A is not ready at first. B is
        // taken first, which frees A, and the order is B, A, C.
        final PriorityQueue<Integer> ready = new PriorityQueue<>();
        for (int i = 0; i < children.size(); ++i) {
            if (inDegree[i] == 0) {
                ready.add(i);
            }
        }

        final boolean[] taken = new boolean[children.size()];
        final JsonArrayBuilder sorted = Json.createArrayBuilder();
        while (!ready.isEmpty()) {
            final int i = ready.poll();
            taken[i] = true;
            sorted.add(children.get(i));
            for (int successor : successors.get(i)) {
                // A successor is released only when its last incoming edge has been taken.
                if (--inDegree[successor] == 0) {
                    ready.add(successor);
                }
            }
        }

        // Children in a cycle never reach in-degree zero, so they, and anything only they lead to,
        // are still untaken here and keep their input order.
        for (int i = 0; i < children.size(); ++i) {
            if (!taken[i]) {
                sorted.add(children.get(i));
            }
        }
        return sorted.build();
    }
}
