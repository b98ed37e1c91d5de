package sme3;

import com.norlanix.base.Money;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Replays transactions onto a target portfolio's lots and cash; the target's ledger is left alone.
 */
public class PortfolioBuilder {
    private final Portfolio target;
    private final List<PortfolioTransaction> transactions = new ArrayList<>();

    public PortfolioBuilder(Portfolio target) {
        this.target = target;
    }

    public void addTransactions(Collection<PortfolioTransaction> list) {
        transactions.addAll(list);
    }

    public List<PortfolioTransaction> getTransactions() {
        return transactions;
    }

    /**
     * Applies the transactions in date order; with upToDate, only those dated up to the date.
     */
    public Portfolio build(Date date, boolean upToDate) {
        List<PortfolioTransaction> sorted = new ArrayList<>(transactions);
        sorted.sort(Ledger.BY_DATE);
        for (PortfolioTransaction t : sorted) {
            if (upToDate && (t.getDate() == null || t.getDate().after(date))) {
                break;
            }
            apply(t);
        }
        return target;
    }

    /**
     * The holdings rule: buys, reinvests and shares in open a long lot, a short sale a short one;
     * sells and shares out take from the long lots first in, first out, a cover from the short
     * ones; a split multiplies the shares and divides the price by its ratio.
     */
    private void apply(PortfolioTransaction t) {
        target.setCashBalance(target.getCashBalance().plus(t.cashEffect()));
        switch (t.getAction()) {
            case BUY:
            case DIVIDEND_REINVEST:
            case CAPGAIN_REINVEST:
            case INTEREST_IN_REINVEST:
            case SHARES_IN:
                open(t, PositionType.LONG);
                break;
            case SELL_SHORT:
                open(t, PositionType.SHORT);
                break;
            case SELL:
            case SHARES_OUT:
                close(t, PositionType.LONG);
                break;
            case COVER_SHORT:
                close(t, PositionType.SHORT);
                break;
            case SPLIT:
                List<Position> lots = target.getPositions(t.getSymbol());
                if (lots != null) {
                    for (Position lot : lots) {
                        lot.setShares(lot.getShares().multiply(t.getShares()));
                        lot.setPrice(lot.getPrice().divide(t.getShares()));
                    }
                }
                break;
            default:
                break;
        }
    }

    private void open(PortfolioTransaction t, PositionType type) {
        Position lot = new Position();
        lot.setSymbol(t.getSymbol());
        lot.setSymbolName(t.getSymbolName());
        lot.setPositionType(type);
        lot.setShares(t.getShares());
        lot.setPrice(t.getPrice());
        lot.setPurchaseDate(t.getDate());
        lot.setCurrency(t.getCurrency());
        target.addPosition(lot);
    }

    private void close(PortfolioTransaction t, PositionType type) {
        List<Position> lots = target.getPositions(t.getSymbol());
        if (lots == null) {
            return;
        }
        Money remaining = t.getShares();
        for (Position lot : new ArrayList<>(lots)) {
            if (remaining.isZero()) {
                break;
            }
            if (lot.getPositionType() != type) {
                continue;
            }
            Money taken = remaining.isLessThan(lot.getShares()) ? remaining : lot.getShares();
            lot.setShares(lot.getShares().minus(taken));
            remaining = remaining.minus(taken);
            if (lot.getShares().isZero()) {
                target.removePosition(lot);
            }
        }
    }

    /**
     * One opening transaction per lot of the target that has shares. They do not move cash.
     */
    public void generateTransactions() {
        for (Position lot : target.getAllPositions()) {
            if (lot.getShares().isNonZero()) {
                transactions.add(target.getLedger().createTransaction(lot, false));
            }
        }
    }

    /**
     * A deposit for a positive amount, a withdrawal for a negative one.
     */
    public static PortfolioTransaction createCashAdjustment(PortfolioWorkspace workspace, Money amount, Date date,
                                                            Portfolio portfolio) {
        PortfolioTransaction t = workspace.getFactory().createTransaction();
        t.setAction(amount.isLessThan(Money.ZERO) ? TransactionAction.WITHDRAWAL : TransactionAction.DEPOSIT);
        t.setTotal(amount.abs());
        t.setAmount(t.getTotal());
        t.setCurrency(portfolio.getCurrency());
        t.setDate(date);
        t.setAffectsCash(true);
        return t;
    }
}
