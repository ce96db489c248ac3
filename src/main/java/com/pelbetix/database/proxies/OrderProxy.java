/*
 * Holds an order id supplied at construction and exposes it read-only.
 */
package com.pelbetix.database.proxies;

public class OrderProxy {
    private Long orderId;

    public OrderProxy(Long orderId) {
        this.orderId = orderId;
    }

    public Long getOrderId() {
        return orderId;
    }
}
