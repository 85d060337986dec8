/*
 * Defines two ledger states: one holding a string key with a byte-array value, checked by
 * KeyValueContract's Set rule, and a nested one holding only parties, checked by the Get rule.
 * Both build their participant list through one static helper, so the initiating party and each
 * counterparty become participants of the recorded state.
 */
package com.solvino.states;

import com.solvino.contracts.KeyValueContract;

import java.util.ArrayList;
import java.util.List;

import net.corda.core.contracts.BelongsToContract;
import net.corda.core.contracts.ContractState;
import net.corda.core.identity.AbstractParty;
import net.corda.core.identity.Party;

/**
 * Ledger state holding one key and its value, recorded by the initiating party and every counterparty.
 */
@BelongsToContract(KeyValueContract.class)
public class KeyValueState implements ContractState {
    private final Party party;
    private final List<Party> counterParties;
    private final String key;
    private final byte[] value;

    public KeyValueState(final Party party, final List<Party> counterParties, final String key, final byte[] value) {
        this.party = party;
        // The list passed in is kept as it is, not copied; participants copies it on each call, so
        // the result reflects the list's contents at that time.
        this.counterParties = counterParties;
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public byte[] getValue() {
        return value;
    }

    @Override
    public List<AbstractParty> getParticipants() {
        return participants(party, counterParties);
    }

    // The initiating party and every counterparty record the state
    private static List<AbstractParty> participants(final Party party, final List<Party> counterParties) {
        // Copies the counterparties, then inserts the initiator at index 0: party A with
        // counterparties [B, C] gives [A, B, C]. A null list throws NullPointerException here.
        List<AbstractParty> participants = new ArrayList<AbstractParty>(counterParties);
        participants.add(0, party);
        return participants;
    }

    /**
     * Ledger state recording a read, shared by the same parties.
     */
    @BelongsToContract(KeyValueContract.KeyValueGetContract.class)
    public static class KeyValueGetState implements ContractState {
        private final Party party;
        private final List<Party> counterParties;

        public KeyValueGetState(final Party party, final List<Party> counterParties) {
            this.party = party;
            this.counterParties = counterParties;
        }

        @Override
        public List<AbstractParty> getParticipants() {
            return participants(party, counterParties);
        }
    }
}
