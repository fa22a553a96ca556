/*
 * Captures an order and panels. A no-argument invoke passes them as (order, panels) to one of
 * thirteen Panels handlers chosen by kind and returns that handler's result. Both constructors
 * store the same two fields and take kind explicitly. Their argument order therefore changes
 * neither which handler runs nor the order of the handler's arguments.
 */
package com.zalrezo;

import N4.a_2;

/** Forwards the captured order and panels to the {@link Panels} handler
 *  selected by {@code kind}. */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class OrderPanelTask implements a_2 {
    public final int kind;
    public final Order order;
    public final Panels panels;

    public OrderPanelTask(Order order, Panels panels, int kind) {
        this.kind = kind;
        this.order = order;
        this.panels = panels;
    }

    // Mirror of the other constructor: new OrderPanelTask(p, o, 4) and new OrderPanelTask(o, p, 4)
    // both end in orderAction(o, p).
    public OrderPanelTask(Panels panels, Order order, int kind) {
        this.kind = kind;
        this.panels = panels;
        this.order = order;
    }

    @Override
    public final Object invoke() {
        // Kinds 0 through 11 each have a branch. 12 and any other value, negatives included, fall
        // to orderCollectAction, so an out-of-range kind runs that handler instead of failing.
        switch (kind) {
            case 0: {
                return Panels.orderStatusLabel(order, panels);
            }
            case 1: {
                return Panels.orderRowAction(order, panels);
            }
            case 2: {
                return Panels.orderLabel(order, panels);
            }
            case 3: {
                return Panels.orderInfoLabel(order, panels);
            }
            case 4: {
                return Panels.orderAction(order, panels);
            }
            case 5: {
                return Panels.orderDoneAction(order, panels);
            }
            case 6: {
                return Panels.orderResult(order, panels);
            }
            case 7: {
                return Panels.orderSubmitAction(order, panels);
            }
            case 8: {
                return Panels.planeOrderAction(order, panels);
            }
            case 9: {
                return Panels.orderDeliverAction(order, panels);
            }
            case 10: {
                return Panels.orderDetailLabel(order, panels);
            }
            case 11: {
                return Panels.orderAction2(order, panels);
            }
            default: {
                return Panels.orderCollectAction(order, panels);
            }
        }
    }
}
