/*
 * Holds one mutable live price, which is zero until it is set.
 */
package com.norlanix.quotes.live;

import com.norlanix.base.Money;

/**
 * A position's live price.
 */
public class LiveQuoteHolder {
    private Money price = Money.ZERO;

    public Money getPrice() {
        return price;
    }

    public void setPrice(Money price) {
        this.price = price;
    }
}
