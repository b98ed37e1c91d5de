package sme3;

import java.math.BigDecimal;

import net.sf.ofx4j.domain.data.investment.transactions.TransactionType;

/**
 * Maps ofx4j's types to the application's.
 */
public class TypeMapper {

    public static PositionType toPositionType(net.sf.ofx4j.domain.data.investment.positions.PositionType type) {
        if (type == null) {
            return null;
        }
        return type == net.sf.ofx4j.domain.data.investment.positions.PositionType.SHORT ? PositionType.SHORT
            : PositionType.LONG;
    }

    /**
     * The loader's handlers refine the buy, sell, income, reinvest and transfer actions. The two
     * journal types have no action, so the loader drops them.
     */
    public static TransactionAction toAction(TransactionType type) {
        switch (type) {
            case BUY_DEBT:
            case BUY_MUTUAL_FUND:
            case BUY_OPTION:
            case BUY_OTHER:
            case BUY_STOCK:
                return TransactionAction.BUY;
            case SELL_DEBT:
            case SELL_MUTUAL_FUND:
            case SELL_OPTION:
            case SELL_OTHER:
            case SELL_STOCK:
                return TransactionAction.SELL;
            case CLOSE_OPTION:
                return TransactionAction.SHARES_OUT;
            case INCOME:
                return TransactionAction.DIVIDEND;
            case REINVEST_INCOME:
                return TransactionAction.DIVIDEND_REINVEST;
            case TRANSFER:
                return TransactionAction.SHARES_IN;
            case INVESTMENT_EXPENSE:
                return TransactionAction.EXPENSE;
            case MARGIN_INTEREST:
                return TransactionAction.MARGIN_INTEREST;
            case RETURN_OF_CAPITAL:
                return TransactionAction.RETURN_OF_CAPITAL;
            case SPLIT:
                return TransactionAction.SPLIT;
            default:
                return null;
        }
    }

    /**
     * Interest, dividends and fees map by type. Any other money coming in is interest or a dividend
     * when the memo says so (case-insensitively "interest", then "div"), else a deposit; money
     * going out is a withdrawal.
     */
    public static TransactionAction toBankAction(net.sf.ofx4j.domain.data.common.TransactionType type,
                                                 BigDecimal amount, String memo) {
        switch (type) {
            case INT:
                return TransactionAction.INTEREST_IN;
            case DIV:
                return TransactionAction.DIVIDEND;
            case FEE:
            case SRVCHG:
                return TransactionAction.EXPENSE;
            default:
                if (amount.signum() < 0) {
                    return TransactionAction.WITHDRAWAL;
                }
                String text = memo == null ? "" : memo.toLowerCase();
                if (text.contains("interest")) {
                    return TransactionAction.INTEREST_IN;
                }
                if (text.contains("div")) {
                    return TransactionAction.DIVIDEND;
                }
                return TransactionAction.DEPOSIT;
        }
    }
}
