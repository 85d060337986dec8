package com.solvino.node;

import com.solvino.flows.SolviNo;
import com.solvino.flows.SolviNoResponder;
import com.solvino.states.KeyValueState;

import java.util.*;
import java.util.stream.Collectors;

import net.corda.core.contracts.StateAndRef;

/**
 * Stand-in host of a Corda network, not Corda itself: a notary and three parties running SolviNoResponder,
 * in this JVM, driven by lines of standard input.
 */
public class Network {
    private final Map<String, Node> nodes = new LinkedHashMap<>();
    private final Node notary = new Node(nodes, "Notary");

    public Network() {
        for (String name : new String[] {"PartyA", "PartyB", "PartyC"}) {
            new Node(nodes, name, SolviNoResponder.class);
        }
    }

    /**
     * Answers a line: "PartyA Set colour blue s1" with SolviNo's last step and result, or error, "PartyA vault" with the vault.
     */
    public String execute(final String line) {
        String[] words = line.trim().split("\\s+");
        Node node = nodes.get(words[0]);
        try {
            if (!"vault".equals(words[1])) {
                SolviNo flow = new SolviNo(words[1], Arrays.asList(words).subList(2, words.length), notary.party, nodes.values().stream()
                        .filter(other -> other != node && other != notary).map(other -> other.party).collect(Collectors.toList()), null, null, null);
                String value = node.run(flow);
                return flow.getProgressTracker().getCurrentStep().getLabel() + (value == null ? "" : " " + value);
            }
            String text = "";
            for (StateAndRef<KeyValueState> state : node.states(KeyValueState.class)) {
                text += state.getState().getData().getKey() + " = " + new String(state.getState().getData().getValue()) + "\n";
            }
            return text + "KeyValueGetStates: " + node.states(KeyValueState.KeyValueGetState.class).size();
        } catch (Exception error) {
            return error.getMessage();
        }
    }

    public static void main(final String[] args) {
        Network network = new Network();
        Scanner in = new Scanner(System.in);
        while (in.hasNextLine()) {
            System.out.println(network.execute(in.nextLine()));
        }
    }
}
