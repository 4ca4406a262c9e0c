package balance;

import cluster.ClusterObserver;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.exceptions.JedisException;

/**
 * Rows, keys and channel reads on the servers that scripts/services.sh starts.
 */
class Servers {
    static final String HOST = "127.0.0.1";
    static final int PORT = 7000;

    final Jedis jedis = new Jedis(HOST, PORT);
    private final List<Long> accounts = new ArrayList<>();

    void insertAccount(long accountId, double balance, double creditLimit) throws Exception {
        // Deleting first clears leftovers from an earlier run and registers the account for
        // cleanup.
        this.deleteAccount(accountId);
        this.sql("insert into vbClientBalance (cbAccountID, cbBalance, cbCreditLimit) values (?, ?, ?)", accountId, balance, creditLimit);
    }

    /**
     * Removes the account's row and key now and again in clear().
     */
    void deleteAccount(long accountId) throws Exception {
        // Recorded before removing, so clear tries again even if this removal throws; duplicate
        // ids only repeat an idempotent delete.
        this.accounts.add(accountId);
        this.remove(accountId);
    }

    private void remove(long accountId) throws Exception {
        this.jedis.del(BalanceManager.CLIENT_BALANCE_TABLE + BalanceManager.TOKENIZER + accountId);
        this.sql("delete from vbClientBalance where cbAccountID = ?", accountId);
    }

    void clear() throws Exception {
        for (long accountId : this.accounts) {
            this.remove(accountId);
        }
        // The Jedis is closed, so the fixture cannot be used after clear.
        this.jedis.close();
    }

    private void sql(String sql, Object... values) throws Exception {
        Connection connection = DatabaseManager.getInstance().getConnection();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameter indexes start at 1, so values bind in order to the question
                // marks.
                statement.setObject(i + 1, values[i]);
            }
            statement.executeUpdate();
        }
        DatabaseManager.getInstance().freeConnection(connection);
    }

    String field(long accountId, String field) {
        return this.jedis.hget(BalanceManager.CLIENT_BALANCE_TABLE + BalanceManager.TOKENIZER + accountId, field);
    }

    double redisBalance(long accountId) {
        // Double.parseDouble throws NullPointerException when the key or field is missing, so a
        // balance assertion also proves the hash exists.
        return Double.parseDouble(this.field(accountId, LeaseDTO.BALANCE_FIELD));
    }

    /**
     * Collects the messages of a channel on a connection of its own until close().
     */
    static class ChannelReader extends JedisPubSub implements AutoCloseable {
        final List<String> messages = new CopyOnWriteArrayList<>();

        ChannelReader(String channel) {
            // subscribe blocks, so it runs on its own thread and its own connection, leaving the
            // shared jedis free for commands.
            Thread thread = new Thread(() -> {
                try (Jedis reader = new Jedis(HOST, PORT)) {
                    reader.subscribe(this, channel);
                }
            });
            thread.start();
            // Waits until the subscription is confirmed, so messages the test publishes right
            // afterwards are not missed; after 5 s await throws AssertionError.
            await(() -> this.getSubscribedChannels() == 1);
        }

        @Override
        public void onMessage(String channel, String message) {
            this.messages.add(message);
        }

        @Override
        public void close() {
            // Unsubscribing makes subscribe return, which ends the thread and closes its
            // connection.
            this.unsubscribe();
        }
    }

    /**
     * Hands out a connection whose hincrByFloat fails once failAfter is set: that many calls still
     * go through and the next one throws, as when Redis goes away.
     */
    static class FailingObserver extends ClusterObserver {
        /**
         * At -1 no call fails until a test sets a value. For example, with 1 the first call moves
         * it to 0 and succeeds, the second throws, and later calls pass.
         */
        int failAfter = -1;
        /**
         * Only hincrByFloat is overridden; every other command reaches Redis normally.
         */
        private final JedisCluster cluster = new JedisCluster(new HostAndPort(HOST, PORT)) {
            @Override
            public double hincrByFloat(String key, String field, double value) {
                // The post-decrement compares the old value, so exactly one call throws.
                if (failAfter-- == 0) {
                    throw new JedisException("Redis went away");
                }
                return super.hincrByFloat(key, field, value);
            }
        };

        FailingObserver() {
            super(HOST, PORT, null);
        }

        @Override
        public JedisCluster getClusterConnection() {
            return this.cluster;
        }
    }

    static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 5000;
        // The condition is checked before the deadline, so a condition met late still passes;
        // polling runs every 20 ms, and an interrupt becomes an AssertionError.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met within 5 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
