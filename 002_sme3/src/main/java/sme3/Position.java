/*
 * Holds one lot of a security in a portfolio: what it is, how many shares at what price and in
 * what currency, when it was bought, and the portfolio that owns it. Shares and price start at
 * zero and the exchange rate at one, so a lot read without them still has numbers. The other
 * fields start null. Each lot creates its own live quote holder.
 */
package sme3;

import com.norlanix.base.Currency;
import com.norlanix.base.Money;
import com.norlanix.quotes.live.LiveQuoteHolder;

import java.util.Date;

/**
 * One lot of a security held in a portfolio.
 */
public class Position {
    private String symbol;
    private String symbolName;
    private PositionType positionType;
    /**
     * Zero rather than null, so sums over lots, such as the tests' share totals, need no null
     * checks.
     */
    private Money shares = Money.ZERO;
    private Money price = Money.ZERO;
    private String memo;
    private Date purchaseDate;
    private Currency currency;
    /**
     * Stays one unless a caller sets it; the loader tests expect one even for a lot in EUR.
     */
    private Money exchangeRate = Money.ONE;
    /**
     * The setter only records the link here and does not add the lot to that portfolio.
     */
    private Portfolio portfolio;
    /**
     * Final and created with the lot, so getQuote returns the same holder every time and callers
     * update it in place.
     */
    private final LiveQuoteHolder quote = new LiveQuoteHolder();

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public String getSymbolName() {
        return symbolName;
    }

    public void setSymbolName(String symbolName) {
        this.symbolName = symbolName;
    }

    public PositionType getPositionType() {
        return positionType;
    }

    public void setPositionType(PositionType positionType) {
        this.positionType = positionType;
    }

    public Money getShares() {
        return shares;
    }

    public void setShares(Money shares) {
        this.shares = shares;
    }

    public Money getPrice() {
        return price;
    }

    public void setPrice(Money price) {
        this.price = price;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    public void setPurchaseDate(Date purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public Money getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(Money exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public Portfolio getPortfolio() {
        return portfolio;
    }

    public void setPortfolio(Portfolio portfolio) {
        this.portfolio = portfolio;
    }

    public LiveQuoteHolder getQuote() {
        return quote;
    }

    @Override
    public String toString() {
        // %tF prints the purchase date as year-month-day, and a null date prints as "null". The
        // server tests compare these lines between a download and a file load.
        return String.format("%s (%s) %s %s @ %s %s, bought %tF", symbol, symbolName, positionType, shares, price,
            currency, purchaseDate);
    }
}
