/*
 * Drives the Network with text commands and compares its printed answers. The tests check the Set
 * and Get flows' results, what every party's vault holds after them, and the error texts for
 * malformed calls.
 */
package com.solvino.flows;

import static org.junit.Assert.assertEquals;

import com.solvino.node.Network;

import org.junit.Test;

/**
 * Runs SolviNo's jobs on the stand-in network of a notary and three parties, as the start does.
 */
public class SolviNoTest {
    /**
     * JUnit makes a new instance for each test, so each test starts from empty vaults.
     */
    private final Network network = new Network();

    // Checks every party's vault as the start prints it
    private void assertVaults(final String expected) {
        for (String party : new String[] {"PartyA", "PartyB", "PartyC"}) {
            assertEquals(party, expected, network.execute(party + " vault"));
        }
    }

    @Test
    public void setIssuesTheKeyThenReplacesIt() {
        assertEquals("keyValue/set s1", network.execute("PartyA Set colour blue s1"));
        assertVaults("colour = blue\nKeyValueGetStates: 0");
        // PartyB's Set replaces the key's state, so every vault shows only green, not both values.
        network.execute("PartyB Set colour green s2");
        assertVaults("colour = green\nKeyValueGetStates: 0");
    }

    @Test
    public void getRecordsTheReadOnlyWhenAsked() {
        network.execute("PartyA Set colour blue s1");
        // With false, the read returns the value but records no KeyValueGetState.
        assertEquals("keyValue/get g1 blue", network.execute("PartyA Get colour false g1"));
        assertVaults("colour = blue\nKeyValueGetStates: 0");
        network.execute("PartyA Get colour true g2");
        assertVaults("colour = blue\nKeyValueGetStates: 1");
    }

    @Test
    public void wrongCallsFail() {
        assertEquals("Call to Get must have 3 parameters", network.execute("PartyA Get colour"));
        assertEquals("Call to Set must have 3 parameters", network.execute("PartyA Set colour s1"));
        assertEquals("Not yet implemented function called", network.execute("PartyA Put colour"));
    }
}
