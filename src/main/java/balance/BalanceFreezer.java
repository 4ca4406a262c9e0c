/*
 * Callback that the manager invokes with the account id when it processes a freeze or an unfreeze
 * request.
 */
package balance;

/**
 * Told by the BalanceManager when an account is frozen or unfrozen; the caller hands it in through
 * BalanceManager.setBalanceFreezer.
 */
public interface BalanceFreezer {
    void onAccFreeze(long accountID);

    void onAccUnfreeze(long accountID);
}
