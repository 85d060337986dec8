/*
 * Counterparty side of SolviNo. For each session opened by the initiator, it checks and signs the
 * proposed transaction, then receives and records the finalised result. The order mirrors the
 * initiator: SignTransactionFlow answers CollectSignaturesFlow, and ReceiveFinalityFlow answers
 * FinalityFlow.
 */
package com.solvino.flows;

import co.paralleluniverse.fibers.Suspendable;

import com.solvino.contracts.KeyValueContract;
import com.solvino.states.KeyValueState;

import net.corda.core.contracts.Command;
import net.corda.core.contracts.ContractState;
import net.corda.core.crypto.SecureHash;
import net.corda.core.flows.FlowException;
import net.corda.core.flows.FlowLogic;
import net.corda.core.flows.FlowSession;
import net.corda.core.flows.InitiatedBy;
import net.corda.core.flows.ReceiveFinalityFlow;
import net.corda.core.flows.SignTransactionFlow;
import net.corda.core.transactions.SignedTransaction;

import org.jetbrains.annotations.NotNull;

/**
 * Runs on each counterparty when SolviNo opens a session with it.
 */
@InitiatedBy(SolviNo.class)
public class SolviNoResponder extends FlowLogic<Void> {
    /**
     * Session with the initiating party, supplied when SolviNo calls initiateFlow for this node.
     */
    private final FlowSession otherPartySession;
    
    public SolviNoResponder(final FlowSession otherPartySession) {
        this.otherPartySession = otherPartySession;
    }
    
    @Override
    @Suspendable
    public Void call() throws FlowException {
        // Responder signs and accepts key-value transactions
        class SignTxFlow extends SignTransactionFlow {
            SignTxFlow(FlowSession otherPartySession) {
                super(otherPartySession);
            }
            
            /**
             * Throwing here refuses the signature. Only the types of outputs and commands are
             * checked; inputs, keys, values and participants are not inspected.
             */
            @Override
            protected void checkTransaction(@NotNull final SignedTransaction stx) {
                for (ContractState output : stx.getTx().getOutputStates()) {
                    if (!(output instanceof KeyValueState) && !(output instanceof KeyValueState.KeyValueGetState)) {
                        throw new IllegalArgumentException("Transaction contains an output that is not a key-value state");
                    }
                }
                for (Command<?> command : stx.getTx().getCommands()) {
                    Object value = command.getValue();
                    if (!(value instanceof KeyValueContract.Set) && !(value instanceof KeyValueContract.KeyValueGetContract.Get)) {
                        throw new IllegalArgumentException("Transaction contains a command that is not a key-value command");
                    }
                }
            }
        }
        
        // Passing the signed transaction's id makes ReceiveFinalityFlow accept only that
        // transaction.
        SecureHash expectedTxId = subFlow(new SignTxFlow(otherPartySession)).getId();
        subFlow(new ReceiveFinalityFlow(otherPartySession, expectedTxId));
        return null;
    }
}
