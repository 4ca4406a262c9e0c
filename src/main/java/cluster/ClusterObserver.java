/*
 * Lazily builds one JedisCluster from a single seed host and port and an optional password, then
 * hands that same instance to every caller. getClusterConnection returns null until
 * loadClusterNodes has run once. The client pools its own node connections, so the observer never
 * closes anything.
 */
package cluster;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;

/**
 * Holds the connection to the Redis cluster, found through one seed node. One observer can be
 * shared by several BalanceManagers.
 */
public class ClusterObserver {
    private final Logger logger = LoggerFactory.getLogger(ClusterObserver.class);
    private final String redisHost;
    private final int redisPort;
    private final String redisPass;
    private JedisCluster jedisCluster;

    /**
     * @param redisPass Redis password; null or empty when the cluster has none
     */
    public ClusterObserver(String redisHost, int redisPort, String redisPass) {
        this.redisHost = redisHost;
        this.redisPort = redisPort;
        // An empty password becomes null, so the client config is built with no password rather
        // than with an empty one.
        this.redisPass = redisPass == null || redisPass.isEmpty() ? null : redisPass;
    }

    /**
     * Connects to the cluster through the seed node. Once connected, later calls keep the same
     * connection, so managers that already share this observer go on using it.
     */
    public synchronized void loadClusterNodes() {
        this.logger.debug("Inside loadClusterNodes");
        // The null check under synchronized makes the call idempotent and stops two racing first
        // calls from building two clusters.
        if (this.jedisCluster != null) {
            return;
        }
        // The seed node is only the entry point; the client discovers the remaining cluster nodes
        // on its own.
        DefaultJedisClientConfig clientConfig = DefaultJedisClientConfig.builder().password(this.redisPass).build();
        this.jedisCluster = new JedisCluster(Collections.singleton(new HostAndPort(this.redisHost, this.redisPort)), clientConfig);
        this.logger.debug("Connected to cluster through {}:{}", this.redisHost, this.redisPort);
    }

    /**
     * Not synchronized and with no loading of its own, so a call before loadClusterNodes gets
     * null; FailingObserver overrides it in the tests.
     */
    public JedisCluster getClusterConnection() {
        return this.jedisCluster;
    }

    /**
     * JedisCluster pools its node connections itself and is shared, so nothing is closed here;
     * null is accepted.
     */
    public void freeClusterConnection(JedisCluster jedisCluster) {
        this.logger.debug("Inside freeClusterConnection");
    }
}
