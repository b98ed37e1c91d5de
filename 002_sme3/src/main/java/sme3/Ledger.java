package sme3;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * A portfolio's transactions, in order.
 */
public class Ledger {
    /**
     * By date, undated last.
     */
    static final Comparator<PortfolioTransaction> BY_DATE =
        Comparator.comparing(PortfolioTransaction::getDate, Comparator.nullsLast(Comparator.naturalOrder()));

    private final Portfolio owner;
    private final List<PortfolioTransaction> transactions = new ArrayList<>();

    Ledger(Portfolio owner) {
        this.owner = owner;
    }

    public void addTransaction(PortfolioTransaction transaction) {
        transactions.add(transaction);
    }

    public void addTransactions(Collection<PortfolioTransaction> list) {
        transactions.addAll(list);
    }

    public List<PortfolioTransaction> getTransactions() {
        return transactions;
    }

    public List<PortfolioTransaction> getTransactionsFor(String symbol) {
        List<PortfolioTransaction> found = new ArrayList<>();
        for (PortfolioTransaction t : transactions) {
            if (Objects.equals(symbol, t.getSymbol())) {
                found.add(t);
            }
        }
        return found;
    }

    /**
     * A stable sort, so transactions of the same date keep their order.
     */
    public void sortTransactions() {
        transactions.sort(BY_DATE);
    }

    /**
     * The transaction that opens the lot: a buy for a long lot, a short sale for a short one. It is
     * not added to any ledger.
     */
    public PortfolioTransaction createTransaction(Position lot, boolean affectsCash) {
        PortfolioTransaction t = new PortfolioTransaction();
        t.setAction(lot.getPositionType() == PositionType.SHORT ? TransactionAction.SELL_SHORT : TransactionAction.BUY);
        t.setSymbol(lot.getSymbol());
        t.setSymbolName(lot.getSymbolName());
        t.setShares(lot.getShares());
        t.setPrice(lot.getPrice());
        t.setCurrency(lot.getCurrency());
        t.setDate(lot.getPurchaseDate());
        t.setAffectsCash(affectsCash);
        t.setAmount(t.computeAmount());
        return t;
    }

    /**
     * Replays these transactions onto an empty copy of the owner.
     */
    public Portfolio build(Date date, boolean upToDate) {
        PortfolioBuilder builder = new PortfolioBuilder(owner.emptyCopy());
        builder.addTransactions(transactions);
        return builder.build(date, upToDate);
    }
}
