/*
 * Runs the loader's online calls against OfxBrokerServer, which serves the sample statement file
 * on a free loopback port to one user and password. One server is started for the whole class and
 * stopped after it. Each test builds a request through request(), and lines() flattens a portfolio
 * so that a download can be compared with loading the same file. The tests cover reading the
 * profile URL, listing accounts, downloading whole and date-ranged statements, and failing on an
 * unknown account.
 */
package sme3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.OfxBrokerServer;

public class BrokerServerJobsTest {
    static OfxBrokerServer server;

    OfxStatementLoader loader = new OfxStatementLoader(new PortfolioWorkspace(), null);

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and tests read it back through getUrl.
        server = new OfxBrokerServer(0, new File(OfxStatementLoaderTest.SAMPLE), "alice", "secret");
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Builds a request for account 10012345 with the server's credentials. Only the URL and
     * password vary, so a test changes just one of them.
     */
    static BrokerageRequest request(String url, String password) throws Exception {
        InstitutionData broker = new InstitutionData();
        broker.setOFXURL(new URL(url));
        broker.setName("Stand-in");
        broker.setBrokerId("standin.broker");
        broker.setOrganization("Stand-in");
        broker.setFinancialInstitutionId("9999");
        broker.setAppId("SME3");
        broker.setAppVersion("3");
        broker.setHeaderVersion("102");
        BrokerageRequest request = new BrokerageRequest();
        request.setInstitutionData(broker);
        request.setUsername("alice");
        request.setPassword(password);
        request.setAccountNumber("10012345");
        return request;
    }

    /**
     * Each lot, then each ledger transaction, then the name, currency and cash. Equal lists mean
     * equal holdings, ledgers and cash in the same order.
     */
    static List<String> lines(Portfolio p) {
        List<String> lines = new ArrayList<>();
        p.getAllPositions().forEach(lot -> lines.add(lot.toString()));
        p.getLedger().getTransactions().forEach(t -> lines.add(t.toString()));
        lines.add(p.getName() + " " + p.getCurrency() + " " + p.getCashBalance());
        return lines;
    }

    @Test
    public void readsProfileUrl() throws Exception {
        String url = server.getUrl().toString();
        assertEquals(url, loader.readProfileUrl(request(url, "secret")));
        // The server answers any path other than /ofx with 404, and the loader then gives null.
        assertNull(loader.readProfileUrl(request(url + "/wrong", "secret")));
    }

    @Test
    public void listsInvestmentAndBankAccounts() throws Exception {
        List<AccountSummary> accounts = loader.loadAccounts(request(server.getUrl().toString(), "secret"));
        // The server lists every investment account before every bank account, so index 0 is the
        // investment account and index 1 the bank one.
        assertEquals(2, accounts.size());
        assertEquals("10012345", accounts.get(0).getAccountNumber());
        assertEquals("ACTIVE", accounts.get(0).getActivationStatus());
        assertEquals("55501234", accounts.get(1).getAccountNumber());
        assertEquals("standin.broker", accounts.get(1).getBrokerId());
        // Only investment entries get a US account type from the server; bank entries carry none.
        assertNull(accounts.get(1).getUsAccountType());

        // With a wrong password the server returns only a failed signon, so no accounts come back.
        assertTrue(loader.loadAccounts(request(server.getUrl().toString(), "wrong")).isEmpty());
    }

    @Test
    public void downloadsStatementAsTheFileHolds() throws Exception {
        Portfolio downloaded = loader.loadPortfolio(request(server.getUrl().toString(), "secret"));
        assertEquals(lines(ImportExample.loadFile(loader, OfxStatementLoaderTest.SAMPLE)), lines(downloaded));

        BrokerageRequest ranged = request(server.getUrl().toString(), "secret");
        Date start = OfxStatementLoader.dateFormat.parseDateTime("20260401").toDate();
        Date end = OfxStatementLoader.dateFormat.parseDateTime("20261001").toDate();
        ranged.setDateRange(start, end);
        List<PortfolioTransaction> inRange = loader.loadPortfolio(ranged).getLedger().getTransactions();
        // The ranged download keeps 8 of the books' transactions, each checked to lie from start
        // up to but not including end.
        assertEquals(8, inRange.size());
        for (PortfolioTransaction t : inRange) {
            assertTrue(t.toString(), !t.getDate().before(start) && t.getDate().before(end));
        }
    }

    @Test(expected = LoadException.class)
    public void unknownAccountFailsToLoad() throws Exception {
        BrokerageRequest request = request(server.getUrl().toString(), "secret");
        // No statement in the books has account 999, so the server answers ACCOUNT_NOT_FOUND and
        // the loader throws LoadException.
        request.setAccountNumber("999");
        loader.loadPortfolio(request);
    }
}
