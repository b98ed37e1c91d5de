package sme3;

/**
 * The application's portfolios: the factory that makes their parts and the registry that holds
 * them.
 */
public class PortfolioWorkspace {
    private final PortfolioFactory factory = new PortfolioFactory();
    private final PortfolioRegistry portfolioRegistry = new PortfolioRegistry();

    public PortfolioFactory getFactory() {
        return factory;
    }

    public PortfolioRegistry getPortfolioRegistry() {
        return portfolioRegistry;
    }
}
