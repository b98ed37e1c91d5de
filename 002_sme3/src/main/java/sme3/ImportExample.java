/*
 * Drives OfxStatementLoader from the command line. With one argument it loads a statement file,
 * prints it, prints a sorted and recalculated copy, registers the copy, and loads the file again
 * to show the name given to a duplicate. With more arguments it asks the broker for its profile
 * URL and accounts, then downloads each investment account without a range and again with the
 * given range.
 */
package sme3;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;

/**
 * Runs the loader as the application's imports do. The statement-file import: ImportExample FILE.
 * The broker import: ImportExample URL BROKER-ID USERNAME PASSWORD FROM TO, with the range of the
 * second download as yyyyMMdd.
 */
public class ImportExample {

    public static void main(String[] args) throws IOException {
        PortfolioWorkspace workspace = new PortfolioWorkspace();
        // The second constructor argument is left null here.
        OfxStatementLoader loader = new OfxStatementLoader(workspace, null);
        // Any argument count above one is taken as a broker import.
        if (args.length > 1) {
            importFromBroker(loader, args);
            return;
        }

        Portfolio portfolio = loadFile(loader, args[0]);
        print("Imported", portfolio);

        Portfolio copy = loader.copyPortfolio(portfolio);
        // Sorted and recalculated as the loader finishes a loaded portfolio, so the balances show
        // that the copy's ledger ends at the statement's cash.
        copy.getLedger().sortTransactions();
        copy.recalculate();
        print("Reconciled copy", copy);
        // Registered before the second load, so the second load's name is checked against this
        // one.
        workspace.getPortfolioRegistry().add(copy);

        Portfolio again = loadFile(loader, args[0]);
        loader.makeUniqueName(again);
        System.out.println("Imported again as: " + again.getName());
    }

    static void importFromBroker(OfxStatementLoader loader, String[] args) throws IOException {
        // The dates are parsed with the loader's own formatter, as yyyyMMdd.
        Date from = OfxStatementLoader.dateFormat.parseDateTime(args[4]).toDate();
        Date to = OfxStatementLoader.dateFormat.parseDateTime(args[5]).toDate();
        BrokerageRequest request = brokerRequest(args);
        System.out.println("Profile URL: " + loader.readProfileUrl(request));
        for (AccountSummary account : loader.loadAccounts(request)) {
            System.out.println("Account: " + account);
            if (account.getUsAccountType() == null) {
                // a bank account: there is no investment statement to download
                continue;
            }
            // A new request for each account, since setDateRange can't be undone and the previous
            // account's range would otherwise carry over.
            BrokerageRequest download = brokerRequest(args);
            download.setAccountNumber(account.getAccountNumber());
            // Without a range this download starts from the request's default start.
            print("Downloaded", loader.loadPortfolio(download));
            download.setDateRange(from, to);
            print("Downloaded " + args[4] + " to " + args[5], loader.loadPortfolio(download));
        }
    }

    static BrokerageRequest brokerRequest(String[] args) throws IOException {
        // The one broker id from the command line fills the name, id, organization and institution
        // id.
        InstitutionData broker = new InstitutionData();
        broker.setOFXURL(new URL(args[0]));
        broker.setName(args[1]);
        broker.setBrokerId(args[1]);
        broker.setOrganization(args[1]);
        broker.setFinancialInstitutionId(args[1]);
        // Application id, version and OFX header version are fixed values sent with each request.
        broker.setAppId("SME3");
        broker.setAppVersion("3");
        broker.setHeaderVersion("102");
        BrokerageRequest request = new BrokerageRequest();
        request.setInstitutionData(broker);
        request.setUsername(args[2]);
        request.setPassword(args[3]);
        return request;
    }

    static Portfolio loadFile(OfxStatementLoader loader, String file) throws IOException {
        BrokerageRequest request = new BrokerageRequest();
        request.setSourceName(file);
        // The stream is closed even when the load throws.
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
