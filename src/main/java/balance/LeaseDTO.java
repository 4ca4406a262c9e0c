/*
 * Holds one account's leased balance for a BalanceManager and moves amounts between it and a
 * shared Redis hash field whose key is the table name, ':' and the account id. Construction seeds
 * that field from the database when the key is missing, then runs an insertion Lua script with the
 * manager's identifier. getLease serves requests from local balance and, when short, takes one
 * chunk from Redis under localBalanceTransactionLock, giving back any part that would leave Redis
 * negative. decreaseLeaseAmount adds unused amounts back locally, and
 * returnAvailableBalancePercentage pushes a share back to Redis. The frozen flag, set by the
 * manager, makes getLease return 0 and lifts the time limit on full releases.
 */
package balance;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisCluster;

import util.DisplayFormat;
import util.Functions;

public class LeaseDTO {
    private final Logger logger;
    private final long accountID;
    public static final String BALANCE_FIELD = "cbBalance";
    private final BalanceManager balanceManager;
    /**
     * Balance taken from Redis but not yet handed out, rounded with DisplayFormat after most
     * changes. Writes happen under localBalanceTransactionLock, but getAvailableLocalBalance and
     * the zero check in returnAvailableBalancePercentage read it without the lock.
     */
    private double availableLocalBalance;
    /**
     * Volatile so a value set through setFrozen from another thread is seen by getLease without
     * locking.
     */
    private volatile boolean isFrozen;
    /**
     * Time in ms when getLease last ran dry; for the next 1000 ms getLease returns 0 without a
     * Redis call.
     */
    private long balanceZeroTime;
    /**
     * Time in ms of the last full release made while not frozen; full releases within
     * WAIT_TIME_BEFORE_FULL_RELEASE seconds of it are skipped.
     */
    private long fullBalanceReleaseTime;
    /**
     * In seconds; multiplied by 1000 before being compared with millisecond times.
     */
    public static final long WAIT_TIME_BEFORE_FULL_RELEASE = 10;

    private final Object localBalanceTransactionLock = new Object();

    public LeaseDTO(long accountID, BalanceManager balanceManager) {
        System.out.println("Initializing LeaseDTO");
        this.accountID = accountID;
        this.balanceManager = balanceManager;
        this.balanceZeroTime = 0;
        this.availableLocalBalance = 0;
        this.fullBalanceReleaseTime = 0;
        this.isFrozen = false;

        this.logger = LoggerFactory.getLogger(LeaseDTO.class.getName() + " {" + this.accountID + "}");

        logger.debug("Calling loadLeaseInfoToClusterIfNotPresent");
        // Runs in the constructor, so creating a LeaseDTO costs a Redis existence check, possibly
        // a database read, and a script call.
        loadLeaseInfoToClusterIfNotPresent();

        logger.debug("leaseDTO initialize successful");
    }

    /**
     * Seeds the Redis field only when the key is absent, using hincrByFloat, which creates the
     * field. Two instances can both see the key missing and both add. Example: database value 100,
     * A adds and gets 100, B adds and gets 200, and since 200 differs from 100, B subtracts its
     * 100 again. Any exception is logged at debug level and construction still completes.
     */
    private void loadLeaseInfoToClusterIfNotPresent() {
        logger.debug("Inside loadLeaseInfoToClusterIfNotPresent");
        String leaseKey = BalanceManager.CLIENT_BALANCE_TABLE + BalanceManager.TOKENIZER + this.accountID;

        JedisCluster jedisCluster = null;
        try {
            logger.debug("Getting redis cluster");
            jedisCluster = this.balanceManager.getClusterObserver().getClusterConnection();

            if (!jedisCluster.exists(leaseKey)) {
                try {
                    logger.debug("Reading accountID: {} from database", this.accountID);
                    double balance = balanceManager.readFromDb(this.accountID);
                    logger.debug("Calling jedisCluster.hincrByFloat");
                    // A zero balance is not written to the hash.
                    if (balance != 0.0) {
                        double remainingBalance = jedisCluster.hincrByFloat(leaseKey, BALANCE_FIELD, balance);

                        // Another instance loaded the balance meanwhile; undo our increment
                        if (remainingBalance != balance) {
                            jedisCluster.hincrByFloat(leaseKey, BALANCE_FIELD, -balance);
                        }
                    }
                } catch (Exception e) {
                    logger.debug("Exception", e);
                }
            }

            logger.debug("Trying to update BMId field");
            // Runs whether or not the balance was loaded, with the lease key and the manager
            // identifier as arguments.
            this.executeLuaScript("BMIdInsertion.lua", jedisCluster, leaseKey);
        } catch (Exception e) {
            logger.debug("Exception", e);
        }
    }

    /**
     * Returns the amount granted: the full request when local balance exceeds it, otherwise what
     * is left after one Redis refill, or 0. The request is rounded first; 0 returns at once, and a
     * negative request is logged with a stack trace and refused.
     */
    public double getLease(double lease) {
        logger.debug("Inside getLease");

        if (this.isFrozen) {
            return 0;
        }

        lease = DisplayFormat.getRoundedDecimal(lease, DisplayFormat.getDefaultDecimalPoint());
        logger.debug("Lease = " + lease);
        if (lease==0){
            return lease;
        }
        else if( lease < 0) {
            logger.error("Negative lease: " + lease + " was asked from: " + Functions.getStackTrace());
            return 0;
        } else if (System.currentTimeMillis() - this.balanceZeroTime < 1000) {
            logger.debug("System.currentTimeMillis() - this.balanceZeroTime < 1000");
            return 0;
        }

        synchronized (this.localBalanceTransactionLock) {
            // Strict comparison: a request equal to the local balance goes through a refill first.
            if (this.availableLocalBalance > lease) {
                logger.debug("Inside this.availableLocalBalance > lease");
                this.availableLocalBalance -= lease;
                this.availableLocalBalance = DisplayFormat.getRoundedDecimal(this.availableLocalBalance, DisplayFormat.getDefaultDecimalPoint());
                return lease;
            }

            String leaseKey = BalanceManager.CLIENT_BALANCE_TABLE + BalanceManager.TOKENIZER + this.accountID;

            long startTime = System.currentTimeMillis();
            JedisCluster jedisCluster = null;
            // Taken from Redis and not yet given back; kept locally when a later Redis call fails.
            double takenFromRedis = 0;
            try {
                jedisCluster = this.balanceManager.getClusterObserver().getClusterConnection();

                double localBalanceLeaseChunk = this.balanceManager.getDefaultLeaseChunkAmount();

                logger.debug("LeaseKey: " + leaseKey);
                // Takes a whole chunk in one atomic step; Redis may briefly go negative, and the
                // branches below settle that.
                double remainingBalance = jedisCluster.hincrByFloat(leaseKey, BALANCE_FIELD, -localBalanceLeaseChunk);
                takenFromRedis = localBalanceLeaseChunk;

                long endTime = System.currentTimeMillis();
                remainingBalance = DisplayFormat.getRoundedDecimal(remainingBalance, DisplayFormat.getDefaultDecimalPoint());

                long time = endTime - startTime;
                logger.debug("Increase lease: {} result {} time {} ms", localBalanceLeaseChunk, remainingBalance, time);

                // Chunk 1: Redis at 5 gives 4 and the chunk is kept; Redis at 0.4 gives -0.6, so
                // 0.6 goes back and 0.4 is kept; Redis at 0 gives -1, which is not below the
                // chunk, so all of it goes back.
                if (remainingBalance >= 0) {
                    logger.debug("Inside remainingBalance >= 0.0");
                    this.availableLocalBalance += localBalanceLeaseChunk;
                    this.availableLocalBalance = DisplayFormat.getRoundedDecimal(this.availableLocalBalance, DisplayFormat.getDefaultDecimalPoint());
                } else if (-remainingBalance < localBalanceLeaseChunk) { // If we can't add a chunk of balance, we will add the remaining amount and return the negative amount back to redis.
                    logger.debug("Inside -remainingBalance < localBalanceLeaseChunk");
                    double returnBalance = -remainingBalance;
                    returnBalance = DisplayFormat.getRoundedDecimal(returnBalance, DisplayFormat.getDefaultDecimalPoint());

                    jedisCluster.hincrByFloat(leaseKey, BALANCE_FIELD, returnBalance);
                    // Cleared once the excess is back in Redis so the catch block does not also
                    // keep it locally.
                    takenFromRedis = 0;

                    this.availableLocalBalance += localBalanceLeaseChunk - returnBalance;
                    this.availableLocalBalance = DisplayFormat.getRoundedDecimal(this.availableLocalBalance, DisplayFormat.getDefaultDecimalPoint());

                    logger.warn("Returned back negative lease {} and doing partial lease {} ", returnBalance, localBalanceLeaseChunk - returnBalance);
                } else {
                    logger.debug("Inside else of get Lease ");
                    // Redis held nothing or was already negative, so the whole chunk goes back and
                    // other instances are told this lease is empty.
                    remainingBalance = jedisCluster.hincrByFloat(leaseKey, BALANCE_FIELD, localBalanceLeaseChunk);
                    takenFromRedis = 0;
                    remainingBalance = DisplayFormat.getRoundedDecimal(remainingBalance, DisplayFormat.getDefaultDecimalPoint());

                    logger.debug("Returned lease: {} result {}", localBalanceLeaseChunk, remainingBalance);
                    this.balanceManager.getPubSubPublisher().publishEmptyLeaseStatus(this.accountID);
                }

            } catch (Exception e) {
                logger.debug("Exception", e);
                // If the first hincrByFloat threw, takenFromRedis is still 0 and nothing is added.
                this.availableLocalBalance += takenFromRedis;
                this.availableLocalBalance = DisplayFormat.getRoundedDecimal(this.availableLocalBalance, DisplayFormat.getDefaultDecimalPoint());
            }

            // Outside the try; jedisCluster is null here if getClusterConnection threw.
            this.balanceManager.getClusterObserver().freeClusterConnection(jedisCluster);

            // Retries with the refilled balance. Example: ask 2.5 with 0.5 local and a refill of 1
            // gives 1.5 local, so 1.5 is granted, local becomes 0 and the 1000 ms pause starts.
            if (this.availableLocalBalance > lease) {
                this.availableLocalBalance -= lease;
                this.availableLocalBalance = DisplayFormat.getRoundedDecimal(this.availableLocalBalance, DisplayFormat.getDefaultDecimalPoint());
            } else if (this.availableLocalBalance > 0) {
                lease = this.availableLocalBalance;
                this.availableLocalBalance = 0.0;
                this.balanceZeroTime = System.currentTimeMillis();
            } else {
                lease = 0;
                this.balanceZeroTime = System.currentTimeMillis();
            }

            logger.debug("balanceZeroTime: " + this.balanceZeroTime);
            return lease;
        }
    }

    /**
     * Adds an unused amount back to local balance only; Redis is not touched until a release. A
     * negative amount is logged with a stack trace and then applied as given.
     */
    public void decreaseLeaseAmount(double extraLease) {
        if (extraLease == 0) {
            return;
        } else if (extraLease < 0) {
            logger.warn("Returning negative lease: " + extraLease + " calledFrom: " + Functions.getStackTrace());
        }
        synchronized (this.localBalanceTransactionLock) {
            this.availableLocalBalance += extraLease;
            this.availableLocalBalance = DisplayFormat.getRoundedDecimal(this.availableLocalBalance, DisplayFormat.getDefaultDecimalPoint());
            logger.debug("Returned lease: {} result {}", extraLease, this.availableLocalBalance);
        }
    }

    /**
     * Moves a percentage of local balance back to Redis, e.g. 75 of 40 releases 30 and keeps 10.
     * The amount leaves local balance before the Redis write and comes back when that write fails.
     */
    public void returnAvailableBalancePercentage(double percentage) {
        logger.debug("Inside returnAvailableBalancePercentage");
        // This check comes before the timestamp, so an empty balance never starts the full-release
        // wait.
        if (this.availableLocalBalance == 0) {
            return;
        }

        double releaseAmount;

        // Only exactly 100 is limited to once per WAIT_TIME_BEFORE_FULL_RELEASE seconds; partial
        // releases are never delayed, nor is a frozen lease, which hands out nothing more.
        if (percentage == 100 && !this.isFrozen) {
            if (System.currentTimeMillis() - fullBalanceReleaseTime < 1000L * WAIT_TIME_BEFORE_FULL_RELEASE) {
                logger.debug("Balance release time is under threshold");
                return;
            }

            // Stamped before the Redis write, so a failed write still starts the wait.
            this.fullBalanceReleaseTime = System.currentTimeMillis();
        }

        // The amount leaves local balance under the lock before the slower Redis call, so a
        // concurrent getLease can't hand it out meanwhile.
        synchronized (this.localBalanceTransactionLock) {
            releaseAmount = (this.availableLocalBalance * percentage) / 100.0;
            this.availableLocalBalance -= releaseAmount;
        }

        String leaseKey = BalanceManager.CLIENT_BALANCE_TABLE + BalanceManager.TOKENIZER + this.accountID;

        long startTime = System.currentTimeMillis();
        JedisCluster jedisCluster = null;

        try {
            jedisCluster = this.balanceManager.getClusterObserver().getClusterConnection();

            releaseAmount = DisplayFormat.getRoundedDecimal(releaseAmount, DisplayFormat.getDefaultDecimalPoint());
            double availableAmountInRedis = jedisCluster.hincrByFloat(leaseKey, BALANCE_FIELD, releaseAmount);

            long time = System.currentTimeMillis() - startTime;

            availableAmountInRedis = DisplayFormat.getRoundedDecimal(availableAmountInRedis, DisplayFormat.getDefaultDecimalPoint());

            logger.debug("Returned lease: {}, availableAmountInRedis: {}, Time: {} ms", releaseAmount, availableAmountInRedis, time);

        } catch (Exception e) {
            logger.error("Could not return lease: {}, kept locally", releaseAmount, e);
            synchronized (this.localBalanceTransactionLock) {
                // The rounded amount is added back, so the local balance is whole again within
                // rounding.
                this.availableLocalBalance += releaseAmount;
                this.availableLocalBalance = DisplayFormat.getRoundedDecimal(this.availableLocalBalance, DisplayFormat.getDefaultDecimalPoint());
            }
        }
    }

    /**
     * Reads the classpath resource on every call and rejoins its lines with newlines. An
     * IOException is logged, and the text read so far is returned, possibly empty.
     */
    private String loadLuaScript(String fileName) {
        logger.debug("Inside loadLuaScript");
        StringBuilder luaScript = new StringBuilder();
        try (InputStream in = LeaseDTO.class.getClassLoader().getResourceAsStream(fileName)) {
            assert in != null;
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = br.readLine()) != null) {
                luaScript.append(line).append("\n");
            }
        } catch (IOException e) {
            logger.error("Exception while reading lua script", e);
        }

        logger.debug(luaScript.toString());
        return luaScript.toString();
    }

    /**
     * Runs the script with EVAL: the lease key is both the only key and the first argument, and
     * the manager identifier is the second. Passing the key as a key lets the cluster client send
     * the call to the node that owns that key's hash slot.
     */
    public void executeLuaScript(String luaFileName, JedisCluster jedisCluster, String leaseKey) {
        logger.debug("Inside executeLuaScript");
        String luaScript = this.loadLuaScript(luaFileName);

        ArrayList<String> keyList = new ArrayList<>();
        keyList.add(leaseKey);

        ArrayList<String> argList = new ArrayList<>();
        argList.add(leaseKey);
        argList.add(this.balanceManager.getIdentifier());

        jedisCluster.eval(luaScript, keyList, argList);
    }

    public long getAccountID() {
        logger.debug("accountID: " + accountID);
        return accountID;
    }

    /**
     * Read without the lock; returnLeaseOnRequest uses this value for its threshold test.
     */
    public double getAvailableLocalBalance() {
        logger.debug("availableLocalBalance: " + this.availableLocalBalance);
        return availableLocalBalance;
    }

    /**
     * Only sets the flag; returning balance is up to the caller, as BalanceManager does right
     * after freezing.
     */
    public void setFrozen(boolean frozen) {
        this.isFrozen = frozen;
    }
}
