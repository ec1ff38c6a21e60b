package org.braretec.mineCommerce.metrics;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts logged deliveries since the plugin enabled; the counts live in memory only and start at
 * zero after every restart. Atomic because GET /api/metrics reads them from the HTTP thread.
 */
public class MetricsService {
    private final AtomicLong deliveriesOk = new AtomicLong();
    private final AtomicLong deliveriesFailed = new AtomicLong();

    /**
     * Called once per logged delivery; true counts toward ok, false toward failed.
     */
    public void incDeliveries(boolean success) {
        (success ? deliveriesOk : deliveriesFailed).incrementAndGet();
    }

    public long getDeliveriesOk() {
        return deliveriesOk.get();
    }

    public long getDeliveriesFailed() {
        return deliveriesFailed.get();
    }
}
