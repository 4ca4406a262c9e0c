/*
 * Runs one account through a shared BalanceManager with a chunk size of 10: three leases of 5, 3
 * and 12, a return of 2 when anything was granted, and a shutdown. After each step it prints the
 * balance field of the account's Redis hash. That hash is read over the manager's own cluster
 * connection, so the printed values show what the manager has drawn from Redis or given back to
 * it.
 */
import balance.BalanceManager;
import balance.LeaseDTO;

import redis.clients.jedis.JedisCluster;

/**
 * A caller of the library: leases from one account, returns part of it and shuts down.
 * Arguments: Redis host, Redis port, account id (defaults 127.0.0.1, 7000, 1001).
 */
public class LeaseExample {
    public static void main(String[] args) {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 7000;
        long accountId = args.length > 2 ? Long.parseLong(args[2]) : 1001;
        // Built the same way the tests build it, giving a key such as vbClientBalance:1001, the
        // hash the manager keeps per account.
        String leaseKey = BalanceManager.CLIENT_BALANCE_TABLE + BalanceManager.TOKENIZER + accountId;

        BalanceManager manager = new BalanceManager("lease-example", host, port, "");
        manager.setDefaultLeaseChunkAmount(10);
        // Reading through the manager's observer reuses the JedisCluster the manager already holds
        // instead of opening another connection.
        JedisCluster jedisCluster = manager.getClusterObserver().getClusterConnection();

        double granted = 0;
        for (double amount : new double[]{5, 3, 12}) {
            double lease = manager.getLease(accountId, amount);
            granted += lease;
            System.out.println("Asked " + amount + ", granted " + lease + "; Redis holds "
                    + jedisCluster.hget(leaseKey, LeaseDTO.BALANCE_FIELD));
        }
        // The sum is exactly zero only when every call returned 0, which is what an account with
        // no database row gets.
        if (granted == 0) {
            System.out.println("Nothing was granted: account " + accountId + " has no balance in " + BalanceManager.CLIENT_BALANCE_TABLE + ".");
        } else {
            // As the tests show, returnLease raises only the manager's local balance, so the Redis
            // figure printed next is unchanged.
            manager.returnLease(accountId, 2);
            System.out.println("Returned 2 unused to the local balance; Redis still holds "
                    + jedisCluster.hget(leaseKey, LeaseDTO.BALANCE_FIELD));
        }

        // Shutdown hands the manager's remaining local balance back to Redis, which is why the
        // last figure can be higher than the one before.
        manager.onProcessShutdown();
        System.out.println("After shutdown Redis holds " + jedisCluster.hget(leaseKey, LeaseDTO.BALANCE_FIELD));
    }
}
