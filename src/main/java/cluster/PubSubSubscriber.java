/*
 * Receives messages on the manager's listener thread, splits each one into type, account id and an
 * optional identifier, and calls the matching BalanceManager method. Because this runs on that
 * thread, the manager's handlers run there too and overlap with the caller's own calls. Any type
 * not matched below produces no call.
 */
package cluster;

import balance.BalanceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisPubSub;

/**
 * Turns the messages of EmptyLeaseChannel and BalanceFreezeChannel into the manager's calls.
 * The manager's own EmptyLease, and the acks and completions of every manager, are ignored.
 */
public class PubSubSubscriber extends JedisPubSub {
    private final Logger logger = LoggerFactory.getLogger(PubSubSubscriber.class);
    private final BalanceManager balanceManager;

    public PubSubSubscriber(BalanceManager balanceManager) {
        this.balanceManager = balanceManager;
    }

    /**
     * Messages are {@code <type>:<accountID>} or {@code <type>:<accountID>:<identifier>}.
     */
    @Override
    public void onMessage(String channel, String message) {
        this.logger.debug("Inside onMessage: {} on {}", message, channel);
        // The limit of 3 keeps any tokenizer inside the identifier in the last part; for example,
        // EmptyLease:2001:peer splits into EmptyLease, 2001 and peer.
        String[] parts = message.split(BalanceManager.TOKENIZER, 3);
        // A message with no account part is dropped without a call.
        if (parts.length < 2) {
            return;
        }
        String type = parts[0];

        if (BalanceManager.LEASE_EMPTY_STATUS.equals(type)) {
            // An EmptyLease without an identifier part is treated as a peer's; for example, bm-a
            // skips EmptyLease:2001:bm-a but acts on EmptyLease:2001:peer.
            if (parts.length == 3 && this.balanceManager.getIdentifier().equals(parts[2])) {
                return;
            }
            // A non-numeric account id makes Long.parseLong throw NumberFormatException out of
            // onMessage.
            this.balanceManager.returnLeaseOnRequest(Long.parseLong(parts[1]));
        } else if (BalanceManager.FREEZE_REQUEST.equals(type)) {
            // Freeze and unfreeze requests carry no sender check, so every subscribed manager
            // handles every request.
            this.balanceManager.processAccFreezeRequest(Long.parseLong(parts[1]));
        } else if (BalanceManager.UNFREEZE_REQUEST.equals(type)) {
            this.balanceManager.processAccUnfreezeRequest(Long.parseLong(parts[1]));
        }
    }
}
