/*
 * Keeps portfolios in a list, duplicates allowed, and answers whether a name is already in use.
 */
package sme3;

import java.util.ArrayList;
import java.util.List;

/**
 * The portfolios registered in a workspace.
 */
public class PortfolioRegistry {
    private final List<Portfolio> portfolios = new ArrayList<>();

    public void add(Portfolio portfolio) {
        portfolios.add(portfolio);
    }

    public boolean containsName(String name) {
        for (Portfolio p : portfolios) {
            // The match is exact and case-sensitive, so "Growth" and "growth" count as different
            // names.
            if (p.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }
}
