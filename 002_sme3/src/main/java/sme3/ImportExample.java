package sme3;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Runs the loader as the application's statement-file import does: ImportExample FILE
 */
public class ImportExample {

    public static void main(String[] args) throws IOException {
        PortfolioWorkspace workspace = new PortfolioWorkspace();
        OfxStatementLoader loader = new OfxStatementLoader(workspace, null);

        Portfolio portfolio = loadFile(loader, args[0]);
        print("Imported", portfolio);

        Portfolio copy = loader.copyPortfolio(portfolio);
        // Sorted and recalculated as the loader finishes a loaded portfolio, so the balances show
        // that the copy's ledger ends at the statement's cash.
        copy.getLedger().sortTransactions();
        copy.recalculate();
        print("Reconciled copy", copy);
        workspace.getPortfolioRegistry().add(copy);

        Portfolio again = loadFile(loader, args[0]);
        loader.makeUniqueName(again);
        System.out.println("Imported again as: " + again.getName());
    }

    static Portfolio loadFile(OfxStatementLoader loader, String file) throws IOException {
        BrokerageRequest request = new BrokerageRequest();
        request.setSourceName(file);
        try (InputStream in = new FileInputStream(file)) {
            return loader.loadPortfolioFromStream(request, in);
        }
    }

    static void print(String title, Portfolio p) {
        System.out.println("== " + title + ": " + p.getName() + " (" + p.getCurrency() + "), adjusted " +
            p.isAdjusted() + ", inconsistent " + p.isInconsistent() + " " + p.getInconsistentSymbols());
        System.out.println(p.getDescription());
        System.out.println("Lots:");
        for (Position lot : p.getAllPositions()) {
            System.out.println("  " + lot);
        }
        System.out.println("Cash: " + p.getCashBalance());
        System.out.println("Ledger:");
        for (PortfolioTransaction t : p.getLedger().getTransactions()) {
            System.out.println("  " + t);
        }
    }
}
