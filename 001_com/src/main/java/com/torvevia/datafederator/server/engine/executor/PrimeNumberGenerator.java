package com.torvevia.datafederator.server.engine.executor;

/**
 * Prime Number Generator.
 */
public class PrimeNumberGenerator {

    private static final int FIRSTPRIME = 2;

    private static final int INITIALPRIMESSIZE = 100;

    private static final int PRIMESINCREMENT = 20;

    private static int[] primes;

    private static int primesLastIndex;

    /**
     * compute primes until the desired value !!! only to be called from sync !!!
     * 
     * @param value the desired last value
     */
    private static int computePrimes(int value) {
        while (true) { // loop until we find a valid prime number
            // check if the array needs to be extended
            if (primesLastIndex == primes.length - 1) {
                int[] newPrimes = new int[primes.length + PRIMESINCREMENT];
                System.arraycopy(primes, 0, newPrimes, 0, primes.length);
                primes = newPrimes;
            }
            int v = primes[primesLastIndex] + 1;
            while (true) {// loop until we find a new prime
                boolean isPrime = true;
                int last = ((Double) Math.sqrt(v)).intValue();
                for (int i = 0; primes[i] <= last; i++) {
                    if ((v % primes[i]) == 0) {
                        isPrime = false;
                        break;
                    }
                }
                if (isPrime) {
                    primesLastIndex++;
                    primes[primesLastIndex] = v;
                    break;
                }
                v++;
            }
            // Keeps generating primes one at a time until the newest one reaches the requested
            // value. For 10, the primes 3, 5, 7 and 11 are added, and 11 is returned.
            if (primes[primesLastIndex] >= value) {
                return primes[primesLastIndex];
            }
        }
    }

    /**
     * Get the first prime number greater or equal to a given value
     * 
     * @param value the given value
     * @return the first prime greater or equal to the given value
     */
    public static synchronized int getFirstPrimeAfter(int value) {
        int last = primesLastIndex;
        int prime = 0;
        // When the value is within the computed range, a linear scan finds the smallest stored
        // prime that is greater than or equal to it.
        if (value <= primes[last]) { // the requested prime is already computed
            for (int i = 0; i <= last; i++) {
                if (primes[i] >= value) {
                    prime = primes[i];
                    break;
                }
            }
        } else {
            prime = computePrimes(value);
        }
        return prime;
    }

    /**
     * Get the first prime number less or equal to a given value
     * 
     * @param value the given value
     * @return the first prime less or equal to the given value
     */
    public static synchronized int getFirstPrimeBefore(int value) {
        int last = primesLastIndex;
        int prime = 0;
        // Extends the table if needed, then scans down from the largest stored prime. Values below
        // 2 find nothing and return 0.
        if (value > primes[last]) { // the requested prime is not yet computed
            computePrimes(value);
            last = primesLastIndex;
        }
        for (int i = last; i >= 0; i--) {
            if (primes[i] <= value) {
                prime = primes[i];
                break;
            }
        }
        return prime;
    }

    /**
     * Prints the primes computed so far.
     */
    public static synchronized void showPrimes() {
        System.out.println(" Primes ");
        for (int i = 0; i <= primesLastIndex; i++) {
            System.out.print(primes[i] + " ");
        }
        System.out.println(" ***** ");
    }

    public static void main(String[] args) {
        int i = Integer.parseInt(args[0]);
        System.out.println(PrimeNumberGenerator.getFirstPrimeAfter(i));
        showPrimes();
    }

    static {
        primes = new int[INITIALPRIMESSIZE];
        primes[0] = FIRSTPRIME;
        primesLastIndex = 0;
    }
}
