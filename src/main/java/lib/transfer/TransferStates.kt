/*
 * Lists the four states that a transfer can be in.
 */
package lib.transfer

enum class TransferStates {
    STARTED, QUEUED, ERRORED, COMPLETED
}
