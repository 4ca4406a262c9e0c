/*
 * Builds each outgoing message from a type constant, the account id and this manager's identifier,
 * joined by BalanceManager.TOKENIZER, and publishes it over the shared JedisCluster. The
 * identifier is what lets PubSubSubscriber on every manager recognise, and skip, an EmptyLease
 * that the same manager sent itself. All four public methods funnel into the one private publish.
 */
package cluster;

import balance.BalanceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisCluster;

/**
 * Publishes this manager's messages: EmptyLease on EmptyLeaseChannel, and the freeze ack and
 * completions on BalanceFreezeChannel, each as {@code <type>:<accountID>:<identifier>}.
 */
public class PubSubPublisher {
    private final Logger logger = LoggerFactory.getLogger(PubSubPublisher.class);
    private final String identifier;
    private final JedisCluster jedisCluster;

    public PubSubPublisher(String identifier, JedisCluster jedisCluster) {
        this.identifier = identifier;
        this.jedisCluster = jedisCluster;
    }

    public void publishEmptyLeaseStatus(long accountID) {
        this.logger.debug("Inside publishEmptyLeaseStatus");
        this.publish(BalanceManager.BALANCE_SYNC_CHANNEL, BalanceManager.LEASE_EMPTY_STATUS, accountID);
    }

    public void ackFreezeRequest(long accountID) {
        this.logger.debug("Inside ackFreezeRequest");
        this.publish(BalanceManager.BALANCE_FREEZE_CHANNEL, BalanceManager.ACK_FREEZE_REQUEST, accountID);
    }

    public void publishCompletedFreeze(long accountID) {
        this.logger.debug("Inside publishCompletedFreeze");
        this.publish(BalanceManager.BALANCE_FREEZE_CHANNEL, BalanceManager.FREEZE_COMPLETE, accountID);
    }

    public void publishCompletedUnfreeze(long accountID) {
        this.logger.debug("Inside publishCompletedUnfreeze");
        this.publish(BalanceManager.BALANCE_FREEZE_CHANNEL, BalanceManager.UNFREEZE_COMPLETE, accountID);
    }

    private void publish(String channel, String type, long accountID) {
        // For example, accountID 1041 with identifier bm-test gives EmptyLease:1041:bm-test, which
        // is the exact message BalanceManagerTest waits for.
        String message = type + BalanceManager.TOKENIZER + accountID + BalanceManager.TOKENIZER + this.identifier;
        // Publishing does not wait for anyone to hear the message; subscribers that are not yet
        // subscribed never see it.
        this.jedisCluster.publish(channel, message);
        this.logger.debug("Published {} on {}", message, channel);
    }
}
