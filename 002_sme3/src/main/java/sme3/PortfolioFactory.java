/*
 * Makes new, empty portfolios, lots and transactions; createCashAdjustment gets its transactions
 * through such a factory.
 */
package sme3;

public class PortfolioFactory {
    public Portfolio createPortfolio() {
        return new Portfolio();
    }

    public Position createPosition() {
        return new Position();
    }

    public PortfolioTransaction createTransaction() {
        return new PortfolioTransaction();
    }
}
