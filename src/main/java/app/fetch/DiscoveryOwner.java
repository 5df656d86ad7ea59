package app.fetch;

import java.util.ArrayList;

/**
 * The race configuration a RequestRacer reads: the node base URLs (each node's position is its
 * ownerId), the global request permits, whether the rescue node and slow-node handover may be
 * used, how many nodes race one request, and the byte count of the range probe (readTimeout,
 * despite its name).
 */
public final class DiscoveryOwner {
    public final ArrayList<String> nodes;
    public final int maxConcurrent;
    public final boolean rescueEnabled;
    public final int maxRacers;
    public final int readTimeout;

    public DiscoveryOwner(ArrayList<String> nodes, int maxConcurrent, boolean rescueEnabled, int maxRacers, int readTimeout) {
        this.nodes = new ArrayList<>(nodes);
        this.maxConcurrent = maxConcurrent;
        this.rescueEnabled = rescueEnabled;
        this.maxRacers = maxRacers;
        this.readTimeout = readTimeout;
    }
}
