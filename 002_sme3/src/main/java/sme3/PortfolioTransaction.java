/*
 * A mutable ledger entry with two derived values. computeAmount works out an amount from shares,
 * price and costs when Ledger.createTransaction makes an opening transaction. cashEffect turns the
 * stored amount into a signed change of cash, which Portfolio.recalculate sums into running
 * balances and PortfolioBuilder adds to the portfolio's cash. Money fields start at zero and the
 * exchange rate at one, so an unset value adds nothing.
 */
package sme3;

import com.norlanix.base.Currency;
import com.norlanix.base.Money;

import java.util.Date;

/**
 * One ledger entry. Bank transactions never set affects-cash, so it starts true.
 */
public class PortfolioTransaction {
    private Date date;
    private TransactionAction action;
    private String transactionId;
    private String memo;
    private String symbol;
    private String symbolName;
    private Currency currency;
    private Currency targetCurrency;
    /**
     * One by default, so an entry in a single currency needs no rate.
     */
    private Money exchangeRate = Money.ONE;
    /**
     * Opening transactions from generateTransactions set this to false, so their cash effect is
     * zero.
     */
    private boolean affectsCash = true;
    private Money shares = Money.ZERO;
    private Money price = Money.ZERO;
    private Money commission = Money.ZERO;
    private Money fees = Money.ZERO;
    private Money total = Money.ZERO;
    private Money amount = Money.ZERO;
    /**
     * Written by Portfolio.recalculate with the running cash after this entry.
     */
    private Money balance = Money.ZERO;

    /**
     * Shares times price, plus commission and fees for a purchase, less them for a sale; the total
     * for any other action.
     */
    public Money computeAmount() {
        // The action must be set first: a switch on a null enum throws NullPointerException.
        switch (action) {
            case BUY:
            case COVER_SHORT:
            case DIVIDEND_REINVEST:
            case CAPGAIN_REINVEST:
            case INTEREST_IN_REINVEST:
                // Purchase side, including a cover: 10 shares at 5 with commission 1 and fees 0.5
                // give 51.5.
                return shares.multiply(price).plus(commission).plus(fees);
            case SELL:
            case SELL_SHORT:
                // Sale side, including a short sale: the same figures give 50 − 1 − 0.5 = 48.5.
                return shares.multiply(price).minus(commission).minus(fees);
            default:
                // createCashAdjustment, for example, sets the total and copies it into the amount.
                return total;
        }
    }

    /**
     * The cash rule: what this transaction does to the cash balance. Income comes in less the fees,
     * which hold the withholding; reinvests, share moves and splits leave cash alone.
     */
    public Money cashEffect() {
        if (!affectsCash) {
            return Money.ZERO;
        }
        // Uses the stored amount, not computeAmount, so the amount must already be set.
        switch (action) {
            case BUY:
            case COVER_SHORT:
            case EXPENSE:
            case MARGIN_INTEREST:
            case WITHDRAWAL:
                // Cash goes out: a withdrawal stored by createCashAdjustment as 30 becomes −30.
                return Money.ZERO.minus(amount);
            case SELL:
            case SELL_SHORT:
            case RETURN_OF_CAPITAL:
            case DEPOSIT:
                // Cash comes in at the stored amount.
                return amount;
            case DIVIDEND:
            case CAPGAIN:
            case INTEREST_IN:
            case OTHER_IN:
                // A dividend of 100 with 15 in fees adds 85.
                return amount.minus(fees);
            default:
                // Reinvests, share moves, splits and any action not listed above leave cash alone.
                return Money.ZERO;
        }
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public TransactionAction getAction() {
        return action;
    }

    public void setAction(TransactionAction action) {
        this.action = action;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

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

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public void setTargetCurrency(Currency targetCurrency) {
        this.targetCurrency = targetCurrency;
    }

    public void setExchangeRate(Money exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public void setAffectsCash(boolean affectsCash) {
        this.affectsCash = affectsCash;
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

    public void setCommission(Money commission) {
        this.commission = commission;
    }

    public Money getFees() {
        return fees;
    }

    public void setFees(Money fees) {
        this.fees = fees;
    }

    public Money getTotal() {
        return total;
    }

    public void setTotal(Money total) {
        this.total = total;
    }

    public Money getAmount() {
        return amount;
    }

    public void setAmount(Money amount) {
        this.amount = amount;
    }

    public Money getBalance() {
        return balance;
    }

    public void setBalance(Money balance) {
        this.balance = balance;
    }

    @Override
    public String toString() {
        // %tF prints the date as yyyy-MM-dd, or "null" when the date is unset.
        return String.format("%tF %s %s %s @ %s amount %s %s, balance %s", date, action, shares, symbol, price,
            amount, currency, balance);
    }
}
