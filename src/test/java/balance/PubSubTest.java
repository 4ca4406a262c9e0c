/*
 * Two managers, bm-a and bm-b, share one ClusterObserver and so one JedisCluster, but each has its
 * own subscription thread. Only bm-a has a freezer, which records its calls. The tests publish raw
 * messages with the plain Jedis from Servers and watch the freeze channel through ChannelReader.
 * Several checks poll with Servers.await because handlers run on the listener threads, not on the
 * test thread.
 */
package balance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cluster.ClusterObserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Empty-lease release, freeze and unfreeze between two managers sharing one cluster observer, as
 * two instances hear each other.
 */
class PubSubTest {
    private Servers servers;
    private BalanceManager managerA;
    private BalanceManager managerB;
    /**
     * Thread-safe because the freezer is called on bm-a's listener thread while the test thread
     * reads the list.
     */
    private final List<String> freezerCalls = new CopyOnWriteArrayList<>();

    @BeforeEach
    void start() {
        this.servers = new Servers();
        ClusterObserver observer = new ClusterObserver(Servers.HOST, Servers.PORT, "");
        this.managerA = new BalanceManager("bm-a", observer);
        this.managerB = new BalanceManager("bm-b", observer);
        this.managerA.setBalanceFreezer(new BalanceFreezer() {
            public void onAccFreeze(long accountID) {
                freezerCalls.add("freeze:" + accountID);
            }

            public void onAccUnfreeze(long accountID) {
                freezerCalls.add("unfreeze:" + accountID);
            }
        });
    }

    @AfterEach
    void stop() throws Exception {
        // Both managers return their balances before rows and keys are cleared.
        this.managerA.onProcessShutdown();
        this.managerB.onProcessShutdown();
        this.servers.clear();
    }

    @Test
    void peerEmptyLeaseReleasesPercentageAboveThresholdAndAllAtOrBelow() throws Exception {
        this.servers.insertAccount(2001, 200, 0);
        this.managerA.setDefaultLeaseChunkAmount(100);
        this.managerB.setDefaultLeaseChunkAmount(200);
        // A draws a chunk of 100, leaving 100 in Redis, and holds 80.
        assertEquals(20, this.managerA.getLease(2001, 20));

        // B takes the other 100, then finds Redis empty and publishes EmptyLease; A holds 80 > 20.
        assertEquals(1, this.managerB.getLease(2001, 1));
        assertEquals(99, this.managerB.getLease(2001, 150));
        // A releases 75 % of its 80, so Redis goes from 0 to 60 and A keeps 20.
        Servers.await(() -> this.servers.redisBalance(2001) == 60);

        // A's own EmptyLease is ignored; a peer's releases 75 % of the 20 left.
        this.managerA.setThresholdToReleaseFullAmount(0);
        // B hears both messages as well, but it holds nothing after granting all of its 99.
        this.servers.jedis.publish(BalanceManager.BALANCE_SYNC_CHANNEL, "EmptyLease:2001:bm-a");
        this.servers.jedis.publish(BalanceManager.BALANCE_SYNC_CHANNEL, "EmptyLease:2001:peer");
        // 75 % of 20 is 15, so 60 + 15 = 75 and A keeps 5.
        Servers.await(() -> this.servers.redisBalance(2001) >= 75);
        // The pause gives any further release time to land before the exact value is asserted.
        Thread.sleep(200);
        assertEquals(75, this.servers.redisBalance(2001));

        this.managerA.setThresholdToReleaseFullAmount(20);
        // A's 5 is at or below the threshold of 20, so all of it goes back: 75 + 5 = 80.
        this.managerA.returnLeaseOnRequest(2001);
        assertEquals(80, this.servers.redisBalance(2001));
    }

    @Test
    void freezeReturnsBalanceAndRefusesLeasesUntilUnfreeze() throws Exception {
        this.servers.insertAccount(2011, 50, 30);
        this.managerA.setDefaultLeaseChunkAmount(10);
        this.managerB.setDefaultLeaseChunkAmount(10);
        assertEquals(5, this.managerA.getLease(2011, 5));
        // A full release on request just before does not hold back the freeze's release.
        this.managerA.returnLeaseOnRequest(2011);
        assertEquals(5, this.managerA.getLease(2011, 5));
        // 80 - 10 = 70, the full release of 5 gives 75, and a fresh chunk of 10 gives 65; A holds
        // 5.
        assertEquals(65, this.servers.redisBalance(2011));

        try (Servers.ChannelReader reader = new Servers.ChannelReader(BalanceManager.BALANCE_FREEZE_CHANNEL)) {
            // A freeze request carries no sender identifier, so every manager handles it.
            this.servers.jedis.publish(BalanceManager.BALANCE_FREEZE_CHANNEL, "FreezeRequest:2011");
            Servers.await(() -> reader.messages.contains("FreezeRequestComplete:2011:bm-a"));
            Thread.sleep(200);

            // Only A, which holds a lease on the account, acknowledges and completes.
            assertEquals(List.of("FreezeRequest:2011", "ACKFreezeRequest:2011:bm-a", "FreezeRequestComplete:2011:bm-a"), reader.messages);
            assertEquals(List.of("freeze:2011"), this.freezerCalls);
            // A's 5 went back during the freeze: 65 + 5 = 70.
            assertEquals(70, this.servers.redisBalance(2011));
            // Both managers refuse leases while the account is frozen.
            assertEquals(0, this.managerA.getLease(2011, 5));
            assertEquals(0, this.managerB.getLease(2011, 5));

            this.servers.jedis.publish(BalanceManager.BALANCE_FREEZE_CHANNEL, "UnfreezeRequest:2011");
            Servers.await(() -> reader.messages.contains("UnfreezeRequestComplete:2011:bm-a"));
            assertEquals(List.of("freeze:2011", "unfreeze:2011"), this.freezerCalls);
            assertEquals(5, this.managerA.getLease(2011, 5));
            // B handles the unfreeze on its own listener thread, so its leases may resume a little
            // after A's completion has been seen.
            Servers.await(() -> this.managerB.getLease(2011, 5) == 5);
            assertTrue(reader.messages.stream().noneMatch(message -> message.endsWith("bm-b")));
        }
    }
}
