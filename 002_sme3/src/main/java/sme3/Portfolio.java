/*
 * Holds one portfolio's cash, lots grouped by symbol, and a Ledger that refers back to it.
 * PortfolioBuilder and Ledger.build rebuild lots and cash from transactions, while recalculate
 * only writes running balances onto the ledger entries and leaves cashBalance alone. copy makes
 * new lots but shares the transaction objects with the original, and emptyCopy is the shell from
 * which both copy and Ledger.build start.
 */
package sme3;

import com.norlanix.base.Currency;
import com.norlanix.base.Money;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A portfolio: cash, lots grouped by symbol in insertion order, and a ledger of transactions.
 */
public class Portfolio {
    private String name;
    private String description;
    private Currency currency;
    private Money cashBalance = Money.ZERO;
    private boolean adjusted;
    private boolean inconsistent;
    private List<String> inconsistentSymbols;
    /**
     * Given this portfolio as owner, so Ledger.build can start from an empty copy of it.
     */
    private final Ledger ledger = new Ledger(this);
    /**
     * A LinkedHashMap keeps symbols in first-added order for getSymbols and getAllPositions.
     */
    private final Map<String, List<Position>> positions = new LinkedHashMap<>();

    public void addPosition(Position position) {
        // The lot's back-reference is set before it is stored; adding the same lot twice stores it
        // twice.
        position.setPortfolio(this);
        // The first lot of a symbol creates that symbol's list.
        positions.computeIfAbsent(position.getSymbol(), symbol -> new ArrayList<>()).add(position);
    }

    /**
     * A symbol whose last lot is removed is gone: getPositions then returns null for it.
     */
    public void removePosition(Position position) {
        List<Position> lots = positions.get(position.getSymbol());
        // Nothing happens if the symbol or the lot is absent; the key goes only once its list is
        // empty.
        if (lots != null && lots.remove(position) && lots.isEmpty()) {
            positions.remove(position.getSymbol());
        }
    }

    public List<Position> getPositions(String symbol) {
        // Returns the live list, so a caller that changes it changes the portfolio; null for an
        // unknown symbol.
        return positions.get(symbol);
    }

    public List<String> getSymbols() {
        // A new list of the keys, so changing it leaves the portfolio alone.
        return new ArrayList<>(positions.keySet());
    }

    public List<Position> getAllPositions() {
        // A new list each call, but it holds the same lot objects.
        List<Position> all = new ArrayList<>();
        positions.values().forEach(all::addAll);
        return all;
    }

    /**
     * New lots with the same values and a new ledger holding the same transactions, so changing
     * the copy's lots leaves these alone.
     */
    public Portfolio copy() {
        Portfolio copy = emptyCopy();
        // Money is immutable, so sharing the balance is harmless.
        copy.setCashBalance(cashBalance);
        for (Position lot : getAllPositions()) {
            Position p = new Position();
            p.setSymbol(lot.getSymbol());
            p.setSymbolName(lot.getSymbolName());
            p.setPositionType(lot.getPositionType());
            p.setShares(lot.getShares());
            p.setPrice(lot.getPrice());
            p.setMemo(lot.getMemo());
            p.setPurchaseDate(lot.getPurchaseDate());
            p.setCurrency(lot.getCurrency());
            p.setExchangeRate(lot.getExchangeRate());
            p.getQuote().setPrice(lot.getQuote().getPrice());
            copy.addPosition(p);
        }
        // The same transaction objects are added, so recalculating the copy also rewrites the
        // balances seen through the original's ledger.
        copy.getLedger().addTransactions(ledger.getTransactions());
        return copy;
    }

    /**
     * The same name, description and currency, with no lots, no transactions and no cash.
     */
    public Portfolio emptyCopy() {
        // The adjusted and inconsistent flags and the inconsistent symbols are not carried over.
        Portfolio copy = new Portfolio();
        copy.setName(name);
        copy.setDescription(description);
        copy.setCurrency(currency);
        return copy;
    }

    /**
     * Walks the ledger in its order and sets each transaction's running cash balance.
     */
    public void recalculate() {
        // Starts from zero, not from cashBalance; a deposit of 100 and then a buy with amount 40
        // get balances 100 and 60.
        Money balance = Money.ZERO;
        for (PortfolioTransaction t : ledger.getTransactions()) {
            balance = balance.plus(t.cashEffect());
            t.setBalance(balance);
        }
    }

    public Ledger getLedger() {
        return ledger;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public Money getCashBalance() {
        return cashBalance;
    }

    public void setCashBalance(Money cashBalance) {
        this.cashBalance = cashBalance;
    }

    public boolean isAdjusted() {
        return adjusted;
    }

    public void setAdjusted(boolean adjusted) {
        this.adjusted = adjusted;
    }

    public boolean isInconsistent() {
        return inconsistent;
    }

    public void setInconsistent(boolean inconsistent) {
        this.inconsistent = inconsistent;
    }

    public List<String> getInconsistentSymbols() {
        // Null until set.
        return inconsistentSymbols;
    }

    public void setInconsistentSymbols(List<String> inconsistentSymbols) {
        this.inconsistentSymbols = inconsistentSymbols;
    }
}
