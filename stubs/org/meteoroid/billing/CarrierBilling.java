// Stands in for the carrier's billing service (the China Telecom game portal's pay-per-item
// billing) that the game asks before it unlocks anything. It charges nothing and answers unpaid;
// only a test's own call to setPaid may mark an item paid. The activation is an item like the others.
package org.meteoroid.billing;

import java.util.HashMap;
import java.util.Map;

public final class CarrierBilling {

    private static final Map<String, Boolean> paid = new HashMap<>();

    private CarrierBilling() {
    }

    /** Asks for the item; true only if a test has set it paid. */
    public static synchronized boolean pay(String item) {
        return Boolean.TRUE.equals(paid.get(item));
    }

    /** For tests only: marks the item paid (or unpaid again). */
    public static synchronized void setPaid(String item, boolean isPaid) {
        paid.put(item, isPaid);
    }
}
