/*
 * Reads or writes a key-value ledger state, depending on whether the function name is "Get" or
 * "Set". The constructor takes that name, the string arguments, a notary, the counterparties and
 * optional vault query settings, and builds one progress step labelled by the last argument. call
 * then dispatches to get or set. Get scans one vault page for the first matching key and can also
 * record the read as a KeyValueGetState transaction. Set builds a transaction that consumes the
 * current state for the key, if one is found, and outputs the new one. Both paths sign locally,
 * open one session per counterparty, collect signatures and finalise over the same sessions, which
 * SolviNoResponder answers.
 */
package com.solvino.flows;

import co.paralleluniverse.fibers.Suspendable;

import com.solvino.contracts.KeyValueContract;
import com.solvino.states.KeyValueState;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.corda.core.contracts.Command;
import net.corda.core.contracts.StateAndRef;
import net.corda.core.flows.CollectSignaturesFlow;
import net.corda.core.flows.FinalityFlow;
import net.corda.core.flows.FlowException;
import net.corda.core.flows.FlowLogic;
import net.corda.core.flows.FlowSession;
import net.corda.core.flows.InitiatingFlow;
import net.corda.core.flows.StartableByRPC;
import net.corda.core.identity.Party;
import net.corda.core.node.services.Vault;
import net.corda.core.node.services.vault.PageSpecification;
import net.corda.core.node.services.vault.QueryCriteria;
import net.corda.core.node.services.vault.Sort;
import net.corda.core.transactions.SignedTransaction;
import net.corda.core.transactions.TransactionBuilder;
import net.corda.core.utilities.ProgressTracker;

@InitiatingFlow
@StartableByRPC
public class SolviNo extends FlowLogic<String> {
    /**
     * Arguments copied from the constructor list. Get and Set each require exactly three: the key,
     * then a boolean flag (Get) or the value (Set), then the step label.
     */
    private final String[] args;
    private final String function;
    /**
     * Stays null when the constructor receives null, so a notary and counterparties must be
     * supplied for Set and for a Get that records a transaction.
     */
    private Party notary;
    private List<Party> counterParties;
    /**
     * Only the step matching the function is created; the other stays null.
     */
    private ProgressTracker.Step get;
    private ProgressTracker.Step set;
    /**
     * Left null when the function is neither "Get" nor "Set".
     */
    private ProgressTracker progressTracker;
    /**
     * Defaults: plain vault criteria, the default page and a sort with no columns; each is
     * replaced only by a non-null constructor argument.
     */
    private QueryCriteria.VaultQueryCriteria vaultQueryCriteria = new QueryCriteria.VaultQueryCriteria();
    private PageSpecification pageSpecification = new PageSpecification();
    private Sort sort = new Sort(Collections.emptySet());

    public ProgressTracker getProgressTracker() {
        return progressTracker;
    }

    public SolviNo(final String functionConstructor,
                        final List<String> args,
                        final Party notaryConstructor,
                        final List<Party> counterPartiesConstructor,
                        final QueryCriteria.VaultQueryCriteria queryCriteriaConstructor,
                        final PageSpecification pageSpecificationConstructor,
                        final Sort sortConstructor) {
        // A null argument keeps the field's default instead of overwriting it.
        if (queryCriteriaConstructor != null) vaultQueryCriteria = queryCriteriaConstructor;
        if (pageSpecificationConstructor != null) pageSpecification = pageSpecificationConstructor;
        if (sortConstructor != null) sort = sortConstructor;
        if (notaryConstructor != null) notary = notaryConstructor;
        if (counterPartiesConstructor != null) counterParties = counterPartiesConstructor;
        function = functionConstructor;
        // An empty list leaves no last element, so reading the label below fails with an index
        // exception.
        this.args = args.toArray(new String[0]);
        // The last argument labels the progress step
        String stepLabel = this.args[this.args.length - 1];
        // For example, Get with args ["colour", "false", "req7"] yields the single step
        // "keyValue/get req7".
        if ("Get".equals(function)) {
            get = new ProgressTracker.Step("keyValue/get " + stepLabel);
            progressTracker = new ProgressTracker(new ProgressTracker.Step[] {get});
        } else if ("Set".equals(function)) {
            set = new ProgressTracker.Step("keyValue/set " + stepLabel);
            progressTracker = new ProgressTracker(new ProgressTracker.Step[] {set});
        }
    }

    /**
     * Returns the first state on the one page returned by the query whose key equals the given
     * key, or null; states on other pages are not examined.
     */
    @Suspendable
    private StateAndRef<KeyValueState> getByKey(String key) {
        Vault.Page<KeyValueState> keyValueStatePage = getServiceHub().getVaultService().queryBy(KeyValueState.class,
                vaultQueryCriteria, pageSpecification, sort);
        List<StateAndRef<KeyValueState>> states = keyValueStatePage.getStates();
        for(StateAndRef<KeyValueState> state : states) {
            if(key.equals(state.getState().getData().getKey())) {
                return state;
            }
        }
        return null;
    }
    
    @Suspendable
    public String get(final String[] args) throws FlowException {
        // Three arguments are needed even though only the first two are read here.
        if (args.length != 3) throw new FlowException("Call to Get must have 3 parameters");
        Vault.Page<KeyValueState> keyValueStatePage = getServiceHub().getVaultService().queryBy(KeyValueState.class,
                vaultQueryCriteria, pageSpecification, sort);
        List<StateAndRef<KeyValueState>> states = keyValueStatePage.getStates();
        // Stays empty when no state on the page has the key.
        String value = "";
        for(StateAndRef<KeyValueState> state : states) {
            if(args[0].equals(state.getState().getData().getKey())) {
                // Decodes the stored bytes with the platform default charset, the same one set
                // uses to encode them.
                value = new String(state.getState().getData().getValue());
                break;
            }
        }
        // Optionally record the read as a transaction with the counterparties
        boolean keepTransaction = Boolean.parseBoolean(args[1]);
        // parseBoolean is true only for "true" in any letter case, so "yes" or "1" skips
        // recording.
        if(keepTransaction) {
            TransactionBuilder txBuilder = new TransactionBuilder(notary);
            // The recorded read has no inputs, so each recorded Get adds a new unconsumed state.
            KeyValueState.KeyValueGetState outputState = new KeyValueState.KeyValueGetState(getOurIdentity(),counterParties);
            txBuilder.addOutputState(outputState);
            List<PublicKey> requiredSigners = new ArrayList<PublicKey>();
            // Only the counterparties' keys are listed as required signers; our own signature
            // comes from signInitialTransaction.
            counterParties.forEach(party -> requiredSigners.add(party.getOwningKey()));
            Command<KeyValueContract.KeyValueGetContract.Get> command = new Command<>(new KeyValueContract.KeyValueGetContract.Get(), requiredSigners);
            txBuilder.addCommand(command);
            SignedTransaction signedTx = getServiceHub().signInitialTransaction(txBuilder);
            List<FlowSession> sessionList = new ArrayList<FlowSession>();
            // Opens one session per counterparty, each answered by SolviNoResponder. The same
            // list is passed to CollectSignaturesFlow and FinalityFlow.
            counterParties.forEach(party -> sessionList.add(initiateFlow(party)));
            try {
                SignedTransaction fullySignedTx = subFlow(new CollectSignaturesFlow(signedTx, sessionList, CollectSignaturesFlow.Companion.tracker()));
                subFlow(new FinalityFlow(fullySignedTx, sessionList));
            } catch (FlowException ex) {
                getLogger().error("Error while handling flow " + ex.getMessage());
                throw new FlowException("Error while handling flow " + getRunId() + " " + ex.getMessage());
            }
        }
        // The step is marked only after any recording has finished.
        progressTracker.setCurrentStep(get);
        return value;
    }

    @Suspendable
    private void set(final String[] args) throws FlowException {
        if (args.length != 3) throw new FlowException("Call to Set must have 3 parameters");
        String key = args[0];
        // Encoded with the platform default charset; get decodes it with the same one.
        byte[] value = args[1].getBytes();
        TransactionBuilder txBuilder = new TransactionBuilder(notary);
        KeyValueState outputState = new KeyValueState(getOurIdentity(),counterParties,key,value);
        StateAndRef<KeyValueState> byKey = getByKey(key);
        // With no existing state the transaction only issues; otherwise the previous state for
        // this key is consumed, so it drops out of the unconsumed vault once finalised.
        if(byKey != null) {
            txBuilder.addInputState(byKey);
        }
        txBuilder.addOutputState(outputState);
        List<PublicKey> requiredSigners = new ArrayList<PublicKey>();
        counterParties.forEach(party -> requiredSigners.add(party.getOwningKey()));
        Command<KeyValueContract.Set> command = new Command<>(new KeyValueContract.Set(), requiredSigners);
        txBuilder.addCommand(command);
        SignedTransaction signedTx = getServiceHub().signInitialTransaction(txBuilder);
        List<FlowSession> sessionList = new ArrayList<FlowSession>();
        // Each session is answered by SolviNoResponder, and the same list is reused for signing
        // and finality.
        counterParties.forEach(party -> sessionList.add(initiateFlow(party)));
        try {
            SignedTransaction fullySignedTx = subFlow(new CollectSignaturesFlow(signedTx, sessionList, CollectSignaturesFlow.Companion.tracker()));
            subFlow(new FinalityFlow(fullySignedTx, sessionList));
        } catch (FlowException ex) {
            getLogger().error("Error while handling flow" + ex.getMessage());
            throw new FlowException("Error while handling flow " + getRunId() + " " + ex.getMessage());
        }
        progressTracker.setCurrentStep(set);
    }

    @Override
    @Suspendable
    public String call() throws FlowException {
        // Set returns null. Any other function name throws, and for such names the constructor has
        // already left progressTracker null.
        if("Get".equals(function)) {
            return get(this.args);
        }
        if("Set".equals(function)) {
            set(this.args);
            return null;
        }
        throw new FlowException("Not yet implemented function called");
    }
}
