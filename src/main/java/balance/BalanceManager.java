/*
 * Keeps per-account balance leases for one application instance, with a Redis cluster hash as the
 * shared pool and the vbClientBalance table as the source of each account's first load. getLease
 * and returnLease find or create one LeaseDTO per account in a shared concurrent map, and the
 * LeaseDTO does the Redis arithmetic. A PubSubListener started at the end of each constructor
 * listens on the sync and freeze channels and passes messages to a PubSubSubscriber built with
 * this manager. The freeze and unfreeze handlers flip per-account flags and announce each step
 * through the PubSubPublisher, and freezing also pushes all local balance back to Redis.
 * onProcessShutdown does that full release for every account held, then unsubscribes.
 */
package balance;

import cluster.ClusterObserver;
import cluster.PubSubListener;
import cluster.PubSubPublisher;
import cluster.PubSubSubscriber;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisCluster;

public class BalanceManager {
    /**
     * Instance id, given to the publisher and listener and passed by LeaseDTO as the second
     * argument of every Lua script it runs.
     */
    private final String identifier;
    public static final String BALANCE_SYNC_CHANNEL = "EmptyLeaseChannel";
    public static final String BALANCE_FREEZE_CHANNEL = "BalanceFreezeChannel";
    public static final String LEASE_EMPTY_STATUS = "EmptyLease";
    public static final String FREEZE_REQUEST = "FreezeRequest";
    public static final String UNFREEZE_REQUEST = "UnfreezeRequest";
    public static final String ACK_FREEZE_REQUEST = "ACKFreezeRequest";
    public static final String FREEZE_COMPLETE = "FreezeRequestComplete";
    public static final String UNFREEZE_COMPLETE = "UnfreezeRequestComplete";

    public static final String TOKENIZER = ":";

    private static final int maxChannelCount = 2; // Channels: EmptyLeaseChannel, BalanceFreezeChannel

    /**
     * Local balance at or below this amount is released in full by returnLeaseOnRequest, and above
     * it only percentageToRelease percent goes back. Both values are set to 20 and 75 in the
     * constructors.
     */
    private double thresholdToReleaseFullAmount;
    private double percentageToRelease;
    private BalanceFreezer balanceFreezer;
    /**
     * Marks accounts frozen while this instance held no LeaseDTO for them; key and value are both
     * the account id and only presence matters. getLease and returnLeaseOnRequest check it, and
     * processAccUnfreezeRequest clears it.
     */
    private ConcurrentHashMap<Long, Long> frozenAccountsMap;
    private final Logger logger;
    public static final String CLIENT_BALANCE_TABLE = "vbClientBalance";

    private final ClusterObserver clusterObserver;
    /**
     * One LeaseDTO per account, created lazily by getLease or returnLease; no method of this class
     * removes entries.
     */
    private final ConcurrentHashMap<Long, LeaseDTO> accountIdLeaseDtoMap;
    private final PubSubPublisher pubSubPublisher;
    private final PubSubSubscriber pubSubSubscriber;
    private final PubSubListener pubSubListener;

    /**
     * Amount a LeaseDTO takes from Redis in one refill when its local balance can't cover a
     * request; it is read on each refill, so a change applies to the next one.
     */
    private double defaultLeaseChunkAmount = 1;

    /**
     * Create a new balance manager instance with its own cluster observer
     *
     * @param identifier Unique id for every application instance
     * @param redisHost Redis host url
     * @param redisPort Redis port number
     * @param redisPass Redis password
     */
    public BalanceManager(String identifier, String redisHost, int redisPort, String redisPass) {
        this.identifier = identifier;

        logger = LoggerFactory.getLogger(BalanceManager.class);

        logger.debug("BalanceManager(String identifier, String redisHost, int redisPort, String redisPass)");

        clusterObserver = new ClusterObserver(redisHost, redisPort, redisPass);
        clusterObserver.loadClusterNodes();

        logger.debug("Redis connections initialized.");

        this.thresholdToReleaseFullAmount = 20;
        this.percentageToRelease = 75;
        this.accountIdLeaseDtoMap = new ConcurrentHashMap<>();
        this.balanceFreezer = null;
        this.frozenAccountsMap = new ConcurrentHashMap<>();

        String[] channels = new String[]{BALANCE_SYNC_CHANNEL, BALANCE_FREEZE_CHANNEL};
        this.pubSubPublisher = new PubSubPublisher(this.identifier, clusterObserver.getClusterConnection());
        this.pubSubSubscriber = new PubSubSubscriber(this);
        this.pubSubListener = new PubSubListener(this.identifier, clusterObserver.getClusterConnection(), this.pubSubSubscriber, channels);
        // Started last so that every field is assigned before the listener thread can hand
        // messages to the subscriber, which holds this manager.
        this.pubSubListener.start();
    }

    /**
     * Create a new balance manager instance using the given cluster observer
     *
     * @param identifier Unique id for every application instance
     * @param clusterObserver Cluster Observer to provide connection for starting the balance manager
     */
    public BalanceManager(String identifier, ClusterObserver clusterObserver) {
        this.identifier = identifier;

        // Unlike the other constructor, the logger name carries the identifier in brackets.
        this.logger = LoggerFactory.getLogger(BalanceManager.class.getName() + " [" + this.identifier + "]");

        this.logger.debug("BalanceManager(String identifier, ClusterObserver clusterObserver)");

        this.clusterObserver = clusterObserver;
        // loadClusterNodes is called on the given observer even if its creator already called it.
        this.clusterObserver.loadClusterNodes();

        this.logger.debug("Redis connections initialized.");

        this.thresholdToReleaseFullAmount = 20;
        this.percentageToRelease = 75;
        this.accountIdLeaseDtoMap = new ConcurrentHashMap<>();
        this.balanceFreezer = null;
        this.frozenAccountsMap = new ConcurrentHashMap<>();

        String[] channels = new String[]{BALANCE_SYNC_CHANNEL, BALANCE_FREEZE_CHANNEL};

        this.pubSubPublisher = new PubSubPublisher(this.identifier, this.clusterObserver.getClusterConnection());
        this.pubSubSubscriber = new PubSubSubscriber(this);
        this.pubSubListener = new PubSubListener(this.identifier, this.clusterObserver.getClusterConnection(), this.pubSubSubscriber, channels);
        this.pubSubListener.start();
    }

    /**
     * Returns cbBalance plus cbCreditLimit for the account, e.g. balance 50 and credit 25 give 75.
     * If several rows match, the last one wins because balance is reassigned in each pass. With no
     * row the result is 0. An exception is logged only at debug level, and the value reached so
     * far is returned, which is the bare cbBalance if only the credit parse failed.
     */
    public double readFromDb(long accountId) {
        logger.debug("Inside readFromDb(long accountId)");
        double balance = 0;
        Connection connection = null;
        try {
            connection = DatabaseManager.getInstance().getConnection();
            try (Statement stmt = connection.createStatement();
                 ResultSet resultSet =  stmt.executeQuery("select cbBalance, cbCreditLimit from " + CLIENT_BALANCE_TABLE + " where cbAccountID=" + accountId + ";")) {
                logger.debug("SQL: select cbBalance, cbCreditLimit from " + CLIENT_BALANCE_TABLE + " where cbAccountID=" + accountId + ";");
                while (resultSet.next()) {
                    balance = Double.parseDouble(resultSet.getString(LeaseDTO.BALANCE_FIELD));
                    double credit = Double.parseDouble(resultSet.getString("cbCreditLimit"));
                    balance += credit;
                }
            }
            logger.debug("Executed query");
            logger.debug("got balance: " + balance);
        } catch (Exception e) {
            logger.debug("Got exception: ", e);
        } finally {
            // Runs in finally so the connection goes back even when the query throws; connection
            // is still null here if getConnection threw.
            DatabaseManager.getInstance().freeConnection(connection);
        }
        logger.debug("Returning balance" + balance);
        return balance;
    }

    /**
     * Returns the amount granted, which may be less than asked. The frozenAccountsMap check only
     * covers freezes recorded before a LeaseDTO existed; later freezes are enforced by the
     * LeaseDTO's own flag.
     */
    public double getLease(long accountId, double leaseAmount) {
        logger.debug("Inside getLease");

        if (this.frozenAccountsMap.get(accountId) != null) {
            return 0;
        }

        LeaseDTO leaseDTO;
        // Holding the map monitor serializes creation across all accounts, including the Redis and
        // database work done in the LeaseDTO constructor.
        synchronized (accountIdLeaseDtoMap) {
            leaseDTO = this.accountIdLeaseDtoMap.computeIfAbsent(accountId, k -> new LeaseDTO(accountId, this));
        }
        return leaseDTO.getLease(leaseAmount);
    }

    /**
     * Gives an unused amount back to the local balance only; it reaches Redis at a later release.
     * Unlike getLease there is no frozen check, and a missing LeaseDTO is created, which loads the
     * account first.
     */
    public void returnLease(long accountId, double leaseAmount) {
        logger.debug("Inside returnLease");
        LeaseDTO leaseDTO;
        synchronized (accountIdLeaseDtoMap) {
            leaseDTO = this.accountIdLeaseDtoMap.computeIfAbsent(accountId, k -> new LeaseDTO(accountId, this));
        }
        leaseDTO.decreaseLeaseAmount(leaseAmount);
    }

    /**
     * Does nothing if no lease is held or the account is marked in frozenAccountsMap. With
     * threshold 20 and percentage 75, a local balance of 15 is returned in full (subject to the
     * LeaseDTO's full-release wait), and 40 returns 30 and keeps 10.
     */
    public void returnLeaseOnRequest(long accountID) {
        logger.debug("Inside returnLeaseOnRequest");
        LeaseDTO leaseDTOToRelease = this.accountIdLeaseDtoMap.get(accountID);

        if (leaseDTOToRelease == null || this.frozenAccountsMap.get(accountID) != null) {
            return;
        }

        if (leaseDTOToRelease.getAvailableLocalBalance() <= thresholdToReleaseFullAmount) {
            leaseDTOToRelease.returnAvailableBalancePercentage(100);
        } else {
            leaseDTOToRelease.returnAvailableBalancePercentage(percentageToRelease);
        }
    }

    public void processAccFreezeRequest(long accountID) {
        logger.debug("Inside processAccFreezeRequest");
        LeaseDTO leaseDTOToRelease = this.accountIdLeaseDtoMap.get(accountID);

        // No local lease: only the mark is recorded and nothing is published, so no ack or
        // completion goes out for this account.
        if (leaseDTOToRelease == null) {
            this.frozenAccountsMap.put(accountID, accountID);
            return;
        }

        // In this branch the account is not added to frozenAccountsMap; the LeaseDTO flag alone
        // makes getLease return 0, and it is set before the release so nothing new is handed out
        // meanwhile.
        leaseDTOToRelease.setFrozen(true);

        this.pubSubPublisher.ackFreezeRequest(accountID);

        if (this.balanceFreezer != null) {
            // The freezer callback runs while the local balance is still held, before it is
            // returned.
            this.balanceFreezer.onAccFreeze(accountID);
        }

        // Frozen, the lease gives back all of it even right after another full release.
        leaseDTOToRelease.returnAvailableBalancePercentage(100);

        // Published after the release call returns, even if the Redis write failed and the amount
        // was kept locally.
        this.pubSubPublisher.publishCompletedFreeze(accountID);
    }

    public void processAccUnfreezeRequest(long accountID) {
        logger.debug("inside processAccUnfreezeRequest");
        // Cleared first, so a freeze recorded without a LeaseDTO is lifted even when the method
        // returns early below without publishing.
        this.frozenAccountsMap.remove(accountID);

        LeaseDTO leaseDTOToRelease = this.accountIdLeaseDtoMap.get(accountID);

        if (leaseDTOToRelease == null) {
            return;
        }

        if (this.balanceFreezer != null) {
            this.balanceFreezer.onAccUnfreeze(accountID);
        }

        // Cleared after the freezer callback, so getLease keeps returning 0 until onAccUnfreeze
        // has run.
        leaseDTOToRelease.setFrozen(false);

        this.pubSubPublisher.publishCompletedUnfreeze(accountID);
    }

    /**
     * On shutdown return balance to Redis and unsubscribe this balance manager
     * from all channels.
     */
    public void onProcessShutdown(){
        logger.debug("Inside onProcessShutdown");
        JedisCluster jedisCluster = this.clusterObserver.getClusterConnection();

        for (LeaseDTO dto : this.accountIdLeaseDtoMap.values()) {
            // Frozen first, so that no lease is handed out after this and the full release is
            // not held back by one made within the last WAIT_TIME_BEFORE_FULL_RELEASE seconds.
            dto.setFrozen(true);
            dto.returnAvailableBalancePercentage(100);

            // Runs the removal script on the same key the release just wrote to, with this
            // instance's identifier as an argument.
            dto.executeLuaScript("BMIdRemoval.lua", jedisCluster, BalanceManager.CLIENT_BALANCE_TABLE + BalanceManager.TOKENIZER + dto.getAccountID());
        }

        // The LeaseDTOs stay in the map marked frozen, so a later getLease for an account already
        // held returns 0.
        this.pubSubSubscriber.unsubscribe();
    }

    public String getIdentifier() {
        return identifier;
    }

    public ClusterObserver getClusterObserver() {
        return clusterObserver;
    }

    public double getDefaultLeaseChunkAmount() {
        return defaultLeaseChunkAmount;
    }

    public void setDefaultLeaseChunkAmount(double defaultLeaseChunkAmount) {
        this.defaultLeaseChunkAmount = defaultLeaseChunkAmount;
    }

    public double getThresholdToReleaseFullAmount() {
        return thresholdToReleaseFullAmount;
    }

    public void setThresholdToReleaseFullAmount(double thresholdToReleaseFullAmount) {
        // Negative values are logged and ignored, keeping the current value.
        if (thresholdToReleaseFullAmount < 0) {
            this.logger.error("Trying to set thresholdToReleaseFullAmount to an invalid format. Setting it to {}", this.thresholdToReleaseFullAmount);
            return;
        }

        this.thresholdToReleaseFullAmount = thresholdToReleaseFullAmount;
    }

    public double getPercentageToRelease() {
        return percentageToRelease;
    }

    public void setPercentageToRelease(double percentageToRelease) {
        // Accepts 0 to 100 inclusive; other values are logged and ignored. With 0, a partial
        // release moves nothing.
        if (percentageToRelease > 100 || percentageToRelease < 0) {
            this.logger.error("Trying to set percentageToRelease to an invalid format. Setting it to {}", this.percentageToRelease);
            return;
        }

        this.percentageToRelease = percentageToRelease;
    }

    public PubSubPublisher getPubSubPublisher() {
        return pubSubPublisher;
    }

    public BalanceFreezer getBalanceFreezer() {
        return balanceFreezer;
    }

    /**
     * May be null, the initial value; the freeze and unfreeze handlers then skip the callbacks.
     */
    public void setBalanceFreezer(BalanceFreezer balanceFreezer) {
        this.balanceFreezer = balanceFreezer;
    }
}
