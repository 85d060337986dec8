/*
 * Imitates a Corda node in one JVM. Flows run synchronously on the caller's thread with no
 * checkpoints, each responder runs on its own thread and is joined when the initiator ends, and
 * sessions are in-memory queues rather than messaging between separate node processes.
 */
package com.solvino.node;

import java.lang.reflect.*;
import java.security.KeyPair;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.*;

import net.corda.core.concurrent.CordaFuture;
import net.corda.core.context.InvocationContext;
import net.corda.core.contracts.*;
import net.corda.core.crypto.*;
import net.corda.core.flows.*;
import net.corda.core.identity.*;
import net.corda.core.internal.*;
import net.corda.core.internal.telemetry.*;
import net.corda.core.node.ServiceHub;
import net.corda.core.node.services.*;
import net.corda.core.serialization.SerializationContext;
import net.corda.core.serialization.internal.*;
import net.corda.core.transactions.*;
import net.corda.core.utilities.UntrustworthyData;
import net.corda.serialization.internal.*;
import net.corda.serialization.internal.amqp.AbstractAMQPSerializationScheme;
import net.corda.serialization.internal.amqp.SerializerFactory;

import org.slf4j.*;

/**
 * Stand-in for a Corda node, not Corda itself: a party's key, vault and responders in this JVM, and the
 * state machine of the one flow it runs at a time. The notary is such a node too.
 */
public class Node implements FlowStateMachine<Object> {
    final Party party;
    /**
     * A fresh key pair for each instance, kept only in memory, whereas a Corda node holds its
     * identity key in a keystore across restarts.
     */
    private final KeyPair keyPair = Crypto.generateKeyPair();
    private final Map<String, Node> network;
    // The unconsumed states this node recorded
    private final List<StateAndRef<ContractState>> vault = new ArrayList<>();
    private final Class<?>[] responders;
    // The services a flow sees; the vault service is the same proxy
    private final ServiceHub serviceHub = (ServiceHub) Proxy.newProxyInstance(Node.class.getClassLoader(),
            new Class<?>[] {ServiceHub.class, VaultService.class}, (proxy, method, args) -> serve(proxy, method.getName(), args));
    private FlowLogic<?> flow;
    private StateMachineRunId id;
    private List<Session> sessions;

    static {
        // Corda's AMQP serialization, which transactions need, set once per JVM
        SerializationFactoryImpl factory = new SerializationFactoryImpl();
        factory.registerScheme(new AbstractAMQPSerializationScheme(Collections.emptyList()) {
            @Override protected SerializerFactory rpcClientSerializerFactory(final SerializationContext context) { throw unused(); }
            @Override protected SerializerFactory rpcServerSerializerFactory(final SerializationContext context) { throw unused(); }
            @Override public boolean canDeserializeVersion(final CordaSerializationMagic magic, final SerializationContext.UseCase target) { return true; }
        });
        SerializationEnvironmentKt.setNodeSerializationEnv(SerializationEnvironment.Companion.with(factory,
                SharedContexts.getAMQP_P2P_CONTEXT(), null, null, SharedContexts.getAMQP_P2P_CONTEXT(), null, null));
    }

    Node(final Map<String, Node> network, final String name, final Class<?>... responders) {
        this.network = network;
        this.responders = responders;
        party = new Party(new CordaX500Name(name, "London", "GB"), keyPair.getPublic());
        network.put(name, this);
    }

    // Runs the flow; returns once the responders it started have ended too
    <T> T run(final FlowLogic<T> logic, final Session... given) throws Exception {
        flow = logic;
        id = StateMachineRunId.Companion.createRandom();
        sessions = new ArrayList<>(Arrays.asList(given));
        logic.setStateMachine(this);
        try {
            return logic.call();
        } catch (final Exception error) {
            // The other sides get the error at their next receive
            sessions.forEach(session -> session.send(error));
            throw error;
        } finally {
            for (Session session : sessions) {
                if (session.responder != Thread.currentThread()) {
                    session.responder.join();
                }
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    <T extends ContractState> List<StateAndRef<T>> states(final Class<T> type) {
        return (List) vault.stream().filter(state -> type.isInstance(state.getState().getData())).collect(Collectors.toList());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object serve(final Object proxy, final String method, final Object[] args) throws Exception {
        switch (method) {
            case "getVaultService":
                return proxy;
            case "getTelemetryService":
                return new TelemetryServiceImpl();
            case "queryBy":
                List states = states((Class) args[0]);
                return new Vault.Page<>(states, Collections.emptyList(), states.size(), Vault.StateStatus.UNCONSUMED, Collections.emptyList());
            case "signInitialTransaction":
                TransactionBuilder builder = (TransactionBuilder) args[0];
                WireTransaction tx = new WireTransaction(builder.inputStates(), builder.attachments(),
                        (List) builder.outputStates(), builder.commands(), builder.getNotary(), null, new PrivacySalt());
                return new SignedTransaction(tx, Collections.singletonList(sign(tx.getId())));
            default:
                throw unused();
        }
    }

    private TransactionSignature sign(final SecureHash txId) throws Exception {
        // The platform version in the signature metadata is fixed at 12, not taken from the
        // running platform.
        return Crypto.doSign(keyPair, new SignableData(txId, new SignatureMetadata(12, Crypto.findSignatureScheme(keyPair.getPublic()).getSchemeNumberID())));
    }

    // Checks the signatures and runs each contract named, then records the transaction
    private SignedTransaction record(final SignedTransaction stx) throws Exception {
        stx.verifyRequiredSignatures();
        WireTransaction tx = stx.getTx();
        List<StateAndRef<ContractState>> inputs = vault.stream().filter(state -> tx.getInputs().contains(state.getRef()))
                .collect(Collectors.toList());
        LedgerTransaction ltx = new LedgerTransaction(inputs, tx.getOutputs(), tx.getCommands().stream().map(command ->
                new CommandWithParties<>(command.getSigners(), Collections.emptyList(), command.getValue()))
                .collect(Collectors.toList()), Collections.emptyList(), tx.getId(), tx.getNotary(), null, tx.getPrivacySalt());
        // Contracts are loaded by class name from this JVM's classpath, without the attachment and
        // contract-constraint checks that Corda applies.
        for (Object contract : Stream.concat(inputs.stream().map(StateAndRef::getState), tx.getOutputs().stream())
                .map(TransactionState::getContract).distinct().toArray()) {
            ((Contract) Class.forName((String) contract).getConstructor().newInstance()).verify(ltx);
        }
        vault.removeAll(inputs);
        tx.outRefsOfType(ContractState.class).stream()
                .filter(output -> output.getState().getData().getParticipants().contains(party)).forEach(vault::add);
        return stx;
    }

    // Runs the sub-flow, but serves the built-in flows that only a node can run
    @Override
    @SuppressWarnings("unchecked")
    public <R> R subFlow(final FlowLogic<?> current, final FlowLogic<? extends R> sub) {
        try {
            if (sub instanceof CollectSignaturesFlow) {
                SignedTransaction stx = ((CollectSignaturesFlow) sub).getPartiallySignedTx();
                for (FlowSession session : ((CollectSignaturesFlow) sub).getSessionsToCollectFrom()) {
                    session.send(stx);
                    stx = stx.withAdditionalSignature(session.receive(TransactionSignature.class).getFromUntrustedWorld());
                }
                return (R) stx;
            }
            if (sub instanceof FinalityFlow) {
                SignedTransaction stx = ((FinalityFlow) sub).getTransaction();
                // A transaction that spends inputs needs the notary's signature
                if (!stx.getInputs().isEmpty()) {
                    // The notary's node signs without any uniqueness check on the inputs, unlike a
                    // Corda notary, which rejects an input already spent.
                    stx = stx.withAdditionalSignature(network.get(stx.getNotary().getName().getOrganisation()).sign(stx.getId()));
                }
                record(stx);
                for (FlowSession session : ((FinalityFlow) sub).getExtraConstructorArgs().getSessions()) {
                    session.send(stx);
                }
                return (R) stx;
            }
            boolean signing = sub instanceof SignTransactionFlow;
            if (signing || sub instanceof ReceiveTransactionFlow) {
                // A responder receives the transaction over its one session and runs its own check
                SignedTransaction stx = sessions.get(0).receive(SignedTransaction.class).getFromUntrustedWorld();
                Method check = (signing ? SignTransactionFlow.class : ReceiveTransactionFlow.class)
                        .getDeclaredMethod(signing ? "checkTransaction" : "checkBeforeRecording", SignedTransaction.class);
                check.setAccessible(true);
                try {
                    check.invoke(sub, stx);
                } catch (InvocationTargetException error) {
                    // As in Corda, a failed check is a FlowException
                    throw new FlowException(error.getCause());
                }
                if (!signing) {
                    return (R) record(stx);
                }
                sessions.get(0).send(sign(stx.getId()));
                return (R) stx;
            }
            sub.setStateMachine(this);
            return sub.call();
        } catch (Throwable error) {
            throw sneaky(error);
        }
    }

    // Opens a session with the party's node, which runs the responder on a thread of its own
    @Override
    public FlowSession initiateFlow(final Destination destination, final Party wellKnownParty, final SerializedTelemetry data) {
        Session session = new Session();
        Node node = network.get(wellKnownParty.getName().getOrganisation());
        // The responder registered there for this flow, by its @InitiatedBy
        Class<?> responder = Arrays.stream(node.responders).filter(type -> type.getAnnotation(InitiatedBy.class).value() == flow.getClass())
                .findFirst().get();
        session.responder = new Thread(() -> {
            try {
                node.run((FlowLogic<?>) responder.getConstructor(FlowSession.class).newInstance(session), session);
            } catch (Exception error) {
                // Handed to the initiator already
            }
        });
        session.responder.start();
        sessions.add(session);
        return session;
    }

    @Override public ServiceHub getServiceHub() { return serviceHub; }
    @Override public Party getOurIdentity() { return party; }
    @Override public StateMachineRunId getId() { return id; }
    @Override public Logger getLogger() { return LoggerFactory.getLogger(flow.getClass()); }
    @Override public boolean isKilled() { return false; }

    private static UnsupportedOperationException unused() {
        return new UnsupportedOperationException();
    }

    // Throws a checked exception where a Kotlin signature declares none
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneaky(final Throwable error) throws E {
        throw (E) error;
    }

    // Members that these flows never call, here and in Session
    @Override public Object suspend(final FlowIORequest request, final boolean maySkipCheckpoint) { throw unused(); }
    @Override public Map serialize(final Map payloads) { throw unused(); }
    @Override public void checkFlowPermission(final String permissionName, final Map data) { throw unused(); }
    @Override public void recordAuditEvent(final String eventType, final String comment, final Map data) { throw unused(); }
    @Override public FlowStackSnapshot flowStackSnapshot(final Class flowClass) { throw unused(); }
    @Override public void persistFlowStackSnapshot(final Class flowClass) { throw unused(); }
    @Override public void updateTimedFlowTimeout(final long timeoutSeconds) { throw unused(); }
    @Override public InvocationContext getContext() { throw unused(); }
    @Override public String getOurSenderUUID() { throw unused(); }
    @Override public long getCreationTime() { throw unused(); }
    @Override public FlowLogic<Object> getLogic() { throw unused(); }
    @Override public CordaFuture<Object> getResultFuture() { throw unused(); }
    @Override public String getClientId() { throw unused(); }

    /**
     * A session between a flow and its responder, which runs on a thread of its own.
     */
    static class Session extends FlowSession {
        private final LinkedBlockingQueue<Object> toResponder = new LinkedBlockingQueue<>();
        private final LinkedBlockingQueue<Object> toInitiator = new LinkedBlockingQueue<>();
        private Thread responder;

        @Override
        public void send(final Object payload) {
            (Thread.currentThread() == responder ? toInitiator : toResponder).add(payload);
        }

        // Throws the other side's error, if it failed
        @Override
        public <R> UntrustworthyData<R> receive(final Class<R> receiveType) {
            try {
                Object payload = (Thread.currentThread() == responder ? toResponder : toInitiator).take();
                if (payload instanceof Throwable) {
                    throw (Throwable) payload;
                }
                return new UntrustworthyData<>(receiveType.cast(payload));
            } catch (Throwable error) {
                throw sneaky(error);
            }
        }

        /**
         * The counterparty getters, close and the checkpoint-aware overloads throw here, though
         * Corda's sessions support them.
         */
        @Override public Party getCounterparty() { throw unused(); }
        @Override public Destination getDestination() { throw unused(); }
        @Override public UntrustworthyData receive(final Class receiveType, final boolean maySkipCheckpoint) { throw unused(); }
        @Override public void send(final Object payload, final boolean maySkipCheckpoint) { throw unused(); }
        @Override public FlowInfo getCounterpartyFlowInfo(final boolean maySkipCheckpoint) { throw unused(); }
        @Override public FlowInfo getCounterpartyFlowInfo() { throw unused(); }
        @Override public UntrustworthyData sendAndReceive(final Class receiveType, final Object payload, final boolean maySkipCheckpoint) { throw unused(); }
        @Override public UntrustworthyData sendAndReceive(final Class receiveType, final Object payload) { throw unused(); }
        @Override public void close() { throw unused(); }
    }
}
