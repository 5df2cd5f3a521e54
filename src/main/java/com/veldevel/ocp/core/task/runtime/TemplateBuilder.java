package com.veldevel.ocp.core.task.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.Validate;

/**
 * Builds a template as a graph of nodes, where an edge runs its second node after its first. The built
 * template holds the nodes in an order that respects every edge; nodes not ordered by an edge keep the
 * order they were added in.
 */
public class TemplateBuilder {

    private String name;
    private final List<Node> nodes = new ArrayList<>();
    private final Map<Node, List<Node>> successors = new IdentityHashMap<>();

    public TemplateBuilder name(String name) {
        this.name = name;
        return this;
    }

    /**
     * Adds a node with no ordering of its own; adding a node twice has no effect.
     */
    public TemplateBuilder addNode(Node node) {
        Validate.notNull(node, "node must not be null");
        if (!successors.containsKey(node)) {
            nodes.add(node);
            successors.put(node, new ArrayList<>());
        }
        return this;
    }

    /**
     * Orders the second node after the first, adding either one if needed.
     */
    public TemplateBuilder addEdge(Node from, Node to) {
        addNode(from);
        addNode(to);
        successors.get(from).add(to);
        return this;
    }

    /**
     * Adds a node that runs after every node that nothing runs after yet.
     */
    public TemplateBuilder andThen(Node node) {
        List<Node> tails = new ArrayList<>();
        for (Node existing : nodes) {
            if (existing != node && successors.get(existing).isEmpty()) {
                tails.add(existing);
            }
        }
        addNode(node);
        tails.forEach(tail -> addEdge(tail, node));
        return this;
    }

    public TemplateBuilder andThen(Subtask subtask) {
        return andThen(new Node(subtask));
    }

    public Template build() {
        Validate.notBlank(name, "template name must not be blank");
        Validate.notEmpty(nodes, "template must have at least one node");
        return new Template(name, Collections.unmodifiableList(sortByEdges()));
    }

    /**
     * Orders the nodes so that each comes after all its predecessors, taking the earliest added ready
     * node first; a cycle is refused.
     */
    private List<Node> sortByEdges() {
        Map<Node, Integer> inDegree = new IdentityHashMap<>();
        nodes.forEach(node -> inDegree.put(node, 0));
        successors.values().forEach(list -> list.forEach(next -> inDegree.merge(next, 1, Integer::sum)));
        List<Node> ordered = new ArrayList<>();
        List<Node> remaining = new ArrayList<>(nodes);
        while (!remaining.isEmpty()) {
            Node ready = remaining.stream().filter(node -> inDegree.get(node) == 0).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("template " + name + " has a cycle"));
            remaining.remove(ready);
            ordered.add(ready);
            successors.get(ready).forEach(next -> inDegree.merge(next, -1, Integer::sum));
        }
        return ordered;
    }
}
