package com.solvino.contracts;

import static net.corda.core.contracts.ContractsDSL.requireSingleCommand;

import net.corda.core.contracts.CommandData;
import net.corda.core.contracts.Contract;
import net.corda.core.transactions.LedgerTransaction;

/**
 * Contract of key-value states: a transaction must carry exactly one Set command.
 */
public class KeyValueContract implements Contract {
    @Override
    public void verify(final LedgerTransaction tx) {
        requireSingleCommand(tx.getCommands(), Set.class);
    }

    /**
     * Command that stores a key and its value.
     */
    public static class Set implements CommandData {
    }

    /**
     * Contract of recorded reads: a transaction must carry exactly one Get command.
     */
    public static class KeyValueGetContract implements Contract {
        @Override
        public void verify(final LedgerTransaction tx) {
            requireSingleCommand(tx.getCommands(), Get.class);
        }

        /**
         * Command that records a read.
         */
        public static class Get implements CommandData {
        }
    }
}
