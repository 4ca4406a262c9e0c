package balance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import cluster.ClusterObserver;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Reading, leasing, returning and shutdown through one manager against the real Redis node and
 * PostgreSQL.
 */
class BalanceManagerTest {
    private Servers servers;
    private BalanceManager manager;

    @BeforeEach
    void start() {
        this.servers = new Servers();
        this.manager = new BalanceManager("bm-test", Servers.HOST, Servers.PORT, "");
        this.manager.setDefaultLeaseChunkAmount(10);
    }

    @AfterEach
    void stop() throws Exception {
        // Null only when a test has already shut the manager down itself, which avoids a second
        // shutdown.
        if (this.manager != null) {
            this.manager.onProcessShutdown();
        }
        // Runs after the shutdown so that the balance handed back on shutdown lands before the key
        // is deleted.
        this.servers.clear();
    }

    @Test
    void readFromDbAddsCreditLimitAndGivesZeroForMissingAccount() throws Exception {
        this.servers.insertAccount(1101, 50, 30);
        this.servers.deleteAccount(1102);

        // 50 balance plus 30 credit limit gives 80; an account with no row reads as 0.
        assertEquals(80, this.manager.readFromDb(1101));
        assertEquals(0, this.manager.readFromDb(1102));
    }

    @Test
    void firstLeaseSeedsRedisAndDrawsOneChunk() throws Exception {
        this.servers.insertAccount(1011, 50, 30);

        // Redis is seeded with 80 and one chunk of 10 is drawn, leaving 70; 5 is granted and 5
        // stays local.
        assertEquals(5, this.manager.getLease(1011, 5));
        assertEquals(70, this.servers.redisBalance(1011));
        // BMId records which managers hold a lease on the account.
        assertEquals("bm-test", this.servers.field(1011, "BMId"));

        // 5 left locally: a request below it is served without Redis, one equal to it draws a chunk.
        assertEquals(4, this.manager.getLease(1011, 4));
        assertEquals(70, this.servers.redisBalance(1011));
        assertEquals(1, this.manager.getLease(1011, 1));
        // Only 1 was left locally, so this request draws another chunk: 70 - 10 = 60.
        assertEquals(60, this.servers.redisBalance(1011));
    }

    @Test
    void returnLeaseRaisesLocalBalanceOnly() throws Exception {
        this.servers.insertAccount(1021, 50, 30);
        this.manager.getLease(1021, 5);

        // The local balance goes back to 5 + 5 = 10, while Redis stays at 70.
        this.manager.returnLease(1021, 5);

        assertEquals(70, this.servers.redisBalance(1021));
        // 9 is below the local 10, so it is served without touching Redis.
        assertEquals(9, this.manager.getLease(1021, 9));
        assertEquals(70, this.servers.redisBalance(1021));
    }

    @Test
    void zeroAndNegativeRequestsGetNothing() throws Exception {
        this.servers.insertAccount(1031, 50, 30);

        assertEquals(0, this.manager.getLease(1031, 0));
        assertEquals(0, this.manager.getLease(1031, -5));
        // The hash exists and still holds the seeded 80, so these requests seed Redis but draw no
        // chunk.
        assertEquals(80, this.servers.redisBalance(1031));
    }

    @Test
    void runningDryGrantsPartialChunkThenWaitsThenPublishesEmptyLease() throws Exception {
        // Only 2 + 1 = 3 exists in total, less than one chunk.
        this.servers.insertAccount(1041, 2, 1);

        try (Servers.ChannelReader reader = new Servers.ChannelReader(BalanceManager.BALANCE_SYNC_CHANNEL)) {
            // The chunk can only take the 3 that Redis holds, so all 3 are granted against the 5
            // asked and Redis drops to 0.
            assertEquals(3, this.manager.getLease(1041, 5));
            assertEquals(0, this.servers.redisBalance(1041));

            // Stands in for a peer putting 4 back behind the manager's back.
            this.servers.jedis.hincrByFloat("vbClientBalance:1041", LeaseDTO.BALANCE_FIELD, 4);
            // Shortly after running dry, the manager neither draws the 4 now in Redis nor
            // publishes EmptyLease.
            assertEquals(0, this.manager.getLease(1041, 1));
            assertEquals(4, this.servers.redisBalance(1041));
            assertEquals(0, reader.messages.size());

            // Sleeping past one second ends that waiting period, so the next empty read publishes.
            Thread.sleep(1100);
            this.servers.jedis.hset("vbClientBalance:1041", LeaseDTO.BALANCE_FIELD, "0");
            assertEquals(0, this.manager.getLease(1041, 1));
            assertEquals(0, this.servers.redisBalance(1041));
            Servers.await(() -> reader.messages.contains("EmptyLease:1041:bm-test"));
        }
    }

    @Test
    void accountWithoutRowGetsNothing() throws Exception {
        this.servers.deleteAccount(1051);

        // With no database row, nothing is granted and Redis is seeded with 0.
        assertEquals(0, this.manager.getLease(1051, 5));
        assertEquals(0, this.servers.redisBalance(1051));
    }

    @Test
    void shutdownReturnsBalanceRemovesIdentifierAndEndsSubscription() throws Exception {
        this.servers.insertAccount(1061, 50, 30);
        // A second manager with its own observer, and therefore its own subscription thread named
        // PubSubListener-bm-other.
        BalanceManager other = new BalanceManager("bm-other", new ClusterObserver(Servers.HOST, Servers.PORT, null));
        other.setDefaultLeaseChunkAmount(10);
        this.manager.getLease(1061, 5);
        other.getLease(1061, 2);
        // Identifiers are joined by commas in the order the managers first leased.
        assertEquals("bm-test,bm-other", this.servers.field(1061, "BMId"));
        // A full release on request just before does not hold back the shutdown's release.
        other.returnLeaseOnRequest(1061);
        other.getLease(1061, 2);
        // 80 - 10 (bm-test) = 60; bm-other's full release of 8, which is at or below the default
        // threshold of 20, gives 68; its next draw of 10 gives 58, and it again holds 8.
        assertEquals(58, this.servers.redisBalance(1061));
        // The thread is found before shutdown so that the test can later check it has ended.
        Thread listener = Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("PubSubListener-bm-other")).findFirst().orElseThrow();

        other.onProcessShutdown();

        // bm-other's 8 go back, 58 + 8 = 66, and its identifier leaves BMId.
        assertEquals(66, this.servers.redisBalance(1061));
        assertEquals("bm-test", this.servers.field(1061, "BMId"));
        listener.join(5000);
        assertFalse(listener.isAlive());

        this.manager.onProcessShutdown();
        // Cleared so that stop does not shut this manager down again.
        this.manager = null;
        // bm-test's 5 go back, 66 + 5 = 71, and with no manager left the BMId field is removed
        // entirely.
        assertEquals(71, this.servers.redisBalance(1061));
        assertNull(this.servers.field(1061, "BMId"));
    }

    @Test
    void redisFailureAfterLocalBalanceLeftOrChunkWasTakenKeepsItLocally() throws Exception {
        this.servers.insertAccount(1071, 14, 0);
        Servers.FailingObserver observer = new Servers.FailingObserver();
        BalanceManager failing = new BalanceManager("bm-failing", observer);
        failing.setDefaultLeaseChunkAmount(10);
        // 14 - 10 leaves 4 in Redis, and 5 stays held locally.
        assertEquals(5, failing.getLease(1071, 5));

        // The release of the 5 held fails: they stay local.
        observer.failAfter = 0;
        // With failAfter at 0, the first hincrByFloat throws.
        failing.returnLeaseOnRequest(1071);
        // The chunk is taken from the 4 in Redis, giving back the 6 too many fails: all 10 stay local.
        observer.failAfter = 1;
        // The 5 held are not enough for 6, so a chunk of 10 is drawn from the 4, giving -6; 15 are
        // local, 6 are granted and 9 remain.
        assertEquals(6, failing.getLease(1071, 6));
        assertEquals(-6, this.servers.redisBalance(1071));

        failing.onProcessShutdown();
        // failAfter is now negative, so the shutdown's return of the 9 succeeds: -6 + 9 = 3.
        assertEquals(3, this.servers.redisBalance(1071));
    }

    @Test
    void settersRefuseOutOfRangeValues() {
        // Out-of-range values are ignored and the defaults of 20 and 75 stay in place; the
        // accepted ranges are a threshold of at least 0 and a percentage from 0 to 100.
        this.manager.setThresholdToReleaseFullAmount(-1);
        this.manager.setPercentageToRelease(101);
        this.manager.setPercentageToRelease(-1);

        assertEquals(20, this.manager.getThresholdToReleaseFullAmount());
        assertEquals(75, this.manager.getPercentageToRelease());

        this.manager.setThresholdToReleaseFullAmount(0);
        this.manager.setPercentageToRelease(100);
        assertEquals(0, this.manager.getThresholdToReleaseFullAmount());
        assertEquals(100, this.manager.getPercentageToRelease());
    }
}
