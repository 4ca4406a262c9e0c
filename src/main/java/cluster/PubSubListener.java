/*
 * Thread that spends its whole life inside a blocking JedisCluster.subscribe, delivering every
 * message to the given subscriber. The overridden start holds the caller until the subscriber
 * reports all channels subscribed, until the thread has died, or until five seconds pass. run
 * returns when subscribe returns, which happens on unsubscribe or on an exception.
 */
package cluster;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisCluster;

/**
 * The thread that holds the manager's subscription; it ends when the subscriber is unsubscribed.
 */
public class PubSubListener extends Thread {
    /**
     * How long start() waits for Redis to confirm every channel.
     */
    public static final long SUBSCRIBE_WAIT_MILLIS = 5000;

    private final Logger logger = LoggerFactory.getLogger(PubSubListener.class);
    private final JedisCluster jedisCluster;
    private final PubSubSubscriber pubSubSubscriber;
    private final String[] channels;

    public PubSubListener(String identifier, JedisCluster jedisCluster, PubSubSubscriber pubSubSubscriber, String[] channels) {
        super("PubSubListener-" + identifier);
        this.jedisCluster = jedisCluster;
        this.pubSubSubscriber = pubSubSubscriber;
        this.channels = channels;
    }

    /**
     * Starts the thread and returns once every channel is subscribed, so that the manager hears
     * its peers, and can unsubscribe, as soon as it is built.
     */
    @Override
    public void start() {
        super.start();
        // The deadline is only a wait limit: after 5 s start returns quietly even if not every
        // channel is confirmed, and messages published before that can be missed.
        long deadline = System.currentTimeMillis() + SUBSCRIBE_WAIT_MILLIS;
        try {
            // The isAlive check ends the wait at once when run has already failed, instead of
            // sleeping until the deadline.
            while (this.pubSubSubscriber.getSubscribedChannels() < this.channels.length && this.isAlive()
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; start then returns without waiting any
            // longer.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void run() {
        this.logger.debug("Inside run");
        try {
            // Blocks this thread until the subscriber unsubscribes from all channels or the
            // connection fails.
            this.jedisCluster.subscribe(this.pubSubSubscriber, this.channels);
        } catch (Exception e) {
            // Any exception, including a lost connection, ends the thread; nothing here subscribes
            // again.
            this.logger.error("Subscription ended", e);
        }
        this.logger.debug("Listener stopped");
    }
}
