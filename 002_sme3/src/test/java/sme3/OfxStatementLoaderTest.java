/*
 * Tests the statement loader on the sample file and on small statements built in memory. load()
 * wraps transaction, position and security fragments in a minimal OFX v1 statement for account a
 * at broker b in USD. trade() wraps a body in an aggregate headed by one fixed trade of security
 * X, and helpers read back actions and total shares. Further tests check copyPortfolio's
 * reconciliation of lots and cash, unique naming against the workspace registry, split ratios,
 * option contract sizes, reinvest and transfer actions, currency fallback and ticker
 * normalisation.
 */
package sme3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norlanix.base.Currency;
import com.norlanix.base.Money;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class OfxStatementLoaderTest {
    /**
     * Resolved against the working directory the tests run in; BrokerServerJobsTest serves the
     * same file.
     */
    static final String SAMPLE = "../stubs/data/statement.ofx";
    /**
     * OFX v1 header lines, then a blank line that ends the header before the SGML body.
     */
    static final String HEADER = "OFXHEADER:100\nDATA:OFXSGML\nVERSION:102\nSECURITY:NONE\nENCODING:USASCII\n" +
        "CHARSET:1252\nCOMPRESSION:NONE\nOLDFILEUID:NONE\nNEWFILEUID:NONE\n\n";

    /**
     * A fresh workspace per test, so names registered in one test do not clash with another's.
     */
    PortfolioWorkspace workspace = new PortfolioWorkspace();
    OfxStatementLoader loader = new OfxStatementLoader(workspace, null);

    /**
     * A statement of account a@b in USD holding the given transactions and positions, with one
     * security, X, whose info (after SECNAME) is given.
     */
    Portfolio load(String transactions, String positions, String securities) {
        // Elements are left unclosed as OFX v1 SGML allows, and only aggregates get end tags. The
        // transactions, positions and securities strings are spliced in unchanged, so an empty
        // string gives an empty list.
        String ofx = HEADER + "<OFX><INVSTMTMSGSRSV1><INVSTMTTRNRS><TRNUID>1<STATUS><CODE>0<SEVERITY>INFO</STATUS>" +
            "<INVSTMTRS><DTASOF>20260101<CURDEF>USD<INVACCTFROM><BROKERID>b<ACCTID>a</INVACCTFROM>" +
            "<INVTRANLIST><DTSTART>20260101<DTEND>20260101" + transactions + "</INVTRANLIST>" +
            "<INVPOSLIST>" + positions + "</INVPOSLIST></INVSTMTRS></INVSTMTTRNRS></INVSTMTMSGSRSV1>" +
            "<SECLISTMSGSRSV1><SECLIST>" + securities + "</SECLIST></SECLISTMSGSRSV1></OFX>";
        return loader.loadPortfolioFromStream(new BrokerageRequest(),
            new ByteArrayInputStream(ofx.getBytes(StandardCharsets.US_ASCII)));
    }

    /**
     * Every trade built from this uses FITID 1, the same trade date and security X by CUSIP, so
     * the trades in one test differ only in their bodies.
     */
    static final String TRADE_OF_X = "<INVTRAN><FITID>1<DTTRADE>20260101</INVTRAN>" +
        "<SECID><UNIQUEID>X<UNIQUEIDTYPE>CUSIP</SECID>";

    /**
     * For example, trade("SPLIT", "<NUMERATOR>3") gives "<SPLIT>" + TRADE_OF_X +
     * "<NUMERATOR>3</SPLIT>".
     */
    static String trade(String aggregate, String body) {
        return "<" + aggregate + ">" + TRADE_OF_X + body + "</" + aggregate + ">";
    }

    static List<TransactionAction> actions(Portfolio p) {
        List<TransactionAction> actions = new ArrayList<>();
        p.getLedger().getTransactions().forEach(t -> actions.add(t.getAction()));
        return actions;
    }

    /**
     * Adds the lots' shares from zero, so an empty list gives zero.
     */
    static Money shares(List<Position> lots) {
        Money total = Money.ZERO;
        for (Position lot : lots) {
            total = total.plus(lot.getShares());
        }
        return total;
    }

    /**
     * The price is always 10. The amount comes from computeAmount only after action, shares, price
     * and total are set, so the setter order matters.
     */
    static PortfolioTransaction transaction(TransactionAction action, String symbol, double shares, double amount,
                                            Date date) {
        PortfolioTransaction t = new PortfolioTransaction();
        t.setAction(action);
        t.setSymbol(symbol);
        t.setShares(new Money(shares));
        t.setPrice(new Money(10));
        t.setTotal(new Money(amount));
        t.setAmount(t.computeAmount());
        t.setDate(date);
        return t;
    }

    @Test
    public void loadsStatementFile() throws IOException {
        Portfolio p = ImportExample.loadFile(loader, SAMPLE);

        // The portfolio is named account number @ broker id.
        assertEquals("10012345@standin.broker", p.getName());
        assertEquals(Currency.USD, p.getCurrency());
        assertEquals("2500", p.getCashBalance().toString());
        assertEquals(Arrays.asList("ACME", "BRK-B", "GLBX", "ACMEC60", "912828ZZ1"), p.getSymbols());
        assertEquals("100", p.getPositions("ACMEC60").get(0).getShares().toString());
        assertEquals("100", p.getPositions("912828ZZ1").get(0).getShares().toString());
        // The fifteen ledger actions in ledger order, covering every TypeMapper mapping the sample
        // file uses.
        assertEquals(Arrays.asList(TransactionAction.DEPOSIT, TransactionAction.SHARES_IN, TransactionAction.BUY,
            TransactionAction.BUY, TransactionAction.DIVIDEND_REINVEST, TransactionAction.DIVIDEND,
            TransactionAction.SELL, TransactionAction.SHARES_OUT, TransactionAction.INTEREST_IN,
            TransactionAction.SPLIT, TransactionAction.EXPENSE, TransactionAction.WITHDRAWAL,
            TransactionAction.MARGIN_INTEREST, TransactionAction.RETURN_OF_CAPITAL, TransactionAction.INTEREST_IN),
            actions(p));
        List<PortfolioTransaction> ledger = p.getLedger().getTransactions();
        // Index 2 is the first BUY and index 14 the last entry, the final INTEREST_IN; their
        // running cash balances are checked.
        assertEquals("-5", ledger.get(2).getBalance().toString());
        assertEquals("2188.21", ledger.get(14).getBalance().toString());
    }

    @Test(expected = LoadException.class)
    public void badFileFailsToLoad() {
        // Bytes that are not OFX make the loader throw LoadException instead of returning a
        // portfolio.
        loader.loadPortfolioFromStream(new BrokerageRequest(),
            new ByteArrayInputStream("not a statement".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void copyReconcilesSampleHoldingsAndCash() throws IOException {
        Portfolio original = ImportExample.loadFile(loader, SAMPLE);
        Portfolio copy = loader.copyPortfolio(original);

        assertTrue(copy.isAdjusted());
        assertFalse(copy.isInconsistent());
        assertEquals(original.getSymbols().size(), copy.getSymbols().size());
        for (String symbol : original.getSymbols()) {
            // Lots may be split differently in the copy, so totals are compared with isEqualTo,
            // not lot by lot.
            assertTrue(symbol, shares(original.getPositions(symbol)).isEqualTo(shares(copy.getPositions(symbol))));
            assertEquals(original.getPositions(symbol).get(0).getPrice(), copy.getPositions(symbol).get(0).getPrice());
        }
        // The ledger explains the whole GLBX holding, so no opening transaction is made for it.
        assertEquals(1, copy.getPositions("GLBX").size());
        assertEquals(2, copy.getPositions("BRK-B").size());
        // The 15 copied transactions plus 4 generated ones.
        assertEquals(15 + 4, copy.getLedger().getTransactions().size());
        // Sorting before recalculating makes the running balances follow date order, so the last
        // balance must equal the 2500 cash.
        copy.getLedger().sortTransactions();
        copy.recalculate();
        List<PortfolioTransaction> ledger = copy.getLedger().getTransactions();
        assertEquals("2500", ledger.get(ledger.size() - 1).getBalance().toString());
        // The three generated opening transactions sort ahead of the first real one.
        Date first = original.getLedger().getTransactions().get(0).getDate();
        for (PortfolioTransaction t : ledger.subList(0, 3)) {
            assertEquals(TransactionAction.BUY, t.getAction());
            assertTrue(t.getDate().before(first));
        }
    }

    @Test
    public void reconcilesLotsAndCashAsTheLoaderComments() {
        Portfolio original = new Portfolio();
        original.setName("A");
        // Two lots of X, 30 and 80, total 110, while the ledger buys only 50, so the ledger is 60
        // shares short.
        for (int shares : new int[] {30, 80}) {
            Position lot = new Position();
            lot.setSymbol("X");
            lot.setPositionType(PositionType.LONG);
            lot.setShares(new Money(shares));
            original.addPosition(lot);
        }
        // Cash is 1000, but the ledger deposits 1300 and buys 50 at 10. The expected 200 deposit
        // is 1000 minus (1300 − 500).
        original.setCashBalance(new Money(1000));
        original.getLedger().addTransaction(transaction(TransactionAction.DEPOSIT, null, 0, 1300, new Date(1000)));
        original.getLedger().addTransaction(transaction(TransactionAction.BUY, "X", 50, 0, new Date(2000)));

        Portfolio copy = loader.copyPortfolio(original);

        assertTrue(original.isInconsistent());
        assertEquals(Arrays.asList("X"), original.getInconsistentSymbols());
        assertEquals("110", shares(copy.getPositions("X")).toString());
        assertEquals("1000", copy.getCashBalance().toString());
        // The three appended entries follow the two copied ones at indexes 0 and 1: the deposit,
        // then two lots of 30 that make up the 60 missing shares.
        List<PortfolioTransaction> appended = copy.getLedger().getTransactions().subList(2, 5);
        assertEquals(TransactionAction.DEPOSIT, appended.get(0).getAction());
        assertEquals("200", appended.get(0).getAmount().toString());
        assertEquals("30", appended.get(1).getShares().toString());
        assertEquals("30", appended.get(2).getShares().toString());
        assertTrue(appended.get(1).getMemo().startsWith("Inconsistency: X"));
        // The original's second lot still holds 80, so copying leaves the original's lots as they
        // were.
        assertEquals("80", original.getPositions("X").get(1).getShares().toString());
    }

    @Test
    public void secondImportGetsUniqueName() throws IOException {
        workspace.getPortfolioRegistry().add(ImportExample.loadFile(loader, SAMPLE));
        Portfolio again = ImportExample.loadFile(loader, SAMPLE);
        // The name clashes with the registered portfolio, so "(1) " is put in front; a third
        // import, clashing with both, gets "(2) ".
        loader.makeUniqueName(again);
        assertEquals("(1) 10012345@standin.broker", again.getName());

        workspace.getPortfolioRegistry().add(again);
        Portfolio third = ImportExample.loadFile(loader, SAMPLE);
        loader.makeUniqueName(third);
        assertEquals("(2) 10012345@standin.broker", third.getName());
    }

    @Test
    public void splitRatios() {
        // When both unit counts are given, the ratio is NEWUNITS over OLDUNITS even if a fraction
        // is also given: 20/10 = 2, 1/10 = 0.1, 300/200 = 1.5. With no units, NUMERATOR over
        // DENOMINATOR gives 3/2 = 1.5.
        Portfolio p = load(trade("SPLIT", "<SUBACCTSEC>CASH<OLDUNITS>10<NEWUNITS>20<NUMERATOR>1<DENOMINATOR>2") +
            trade("SPLIT", "<SUBACCTSEC>CASH<OLDUNITS>10<NEWUNITS>1<NUMERATOR>10<DENOMINATOR>1") +
            trade("SPLIT", "<SUBACCTSEC>CASH<OLDUNITS>200<NEWUNITS>300") +
            trade("SPLIT", "<SUBACCTSEC>CASH<NUMERATOR>3<DENOMINATOR>2"), "", "");
        List<String> ratios = new ArrayList<>();
        p.getLedger().getTransactions().forEach(t -> ratios.add(t.getShares().toString()));
        assertEquals(Arrays.asList("2", "0.1", "1.5", "1.5"), ratios);
    }

    @Test
    public void optionContractsBecomeShares() {
        // Buys 2 contracts. The trade says 100 shares per contract, while the security info below
        // says 5.
        String buy = "<BUYOPT><INVBUY>" + TRADE_OF_X + "<UNITS>2<UNITPRICE>1<TOTAL>-200<SUBACCTSEC>CASH" +
            "<SUBACCTFUND>CASH</INVBUY><OPTBUYTYPE>BUYTOOPEN<SHPERCTRCT>100</BUYOPT>";
        String close = "<OPTACTION>EXPIRE<UNITS>2<SHPERCTRCT>100<SUBACCTSEC>CASH";
        String transfer = "<SUBACCTSEC>CASH<UNITS>3<TFERACTION>OUT<POSTYPE>LONG<UNITPRICE>1";
        // The expected share count depends only on whether the ticker contains a 7: 20 for "ABC7
        // C1" and 200 for "ABC C1". 200 is the 2 contracts times the trade's 100.
        for (String ticker : new String[] {"ABC7 C1", "ABC C1"}) {
            Portfolio p = load(buy + trade("CLOSUREOPT", close) + trade("TRANSFER", transfer), "",
                "<OPTINFO><SECINFO><SECID><UNIQUEID>X<UNIQUEIDTYPE>CUSIP</SECID><SECNAME>X<TICKER>" + ticker +
                    "</SECINFO><SHPERCTRCT>5</OPTINFO>");
            List<PortfolioTransaction> ledger = p.getLedger().getTransactions();
            String expected = ticker.contains("7") ? "20" : "200";
            assertEquals(expected, ledger.get(0).getShares().toString());
            assertEquals(expected, ledger.get(1).getShares().toString());
            // An expired option closes as SHARES_OUT, as TypeMapper maps CLOSE_OPTION.
            assertEquals(TransactionAction.SHARES_OUT, ledger.get(1).getAction());
            assertEquals(TransactionAction.SHARES_OUT, ledger.get(2).getAction());
            // The transfer out of 3 units takes the security's 5 shares per contract: 3 × 5 = 15.
            assertEquals("15", ledger.get(2).getShares().toString());
        }
    }

    @Test
    public void reinvestMemosAndTransfersSetTheAction() {
        StringBuilder trades = new StringBuilder();
        // Expected in turn: "Cap gain div" gives DIVIDEND_REINVEST, "Capital gain"
        // CAPGAIN_REINVEST, "Interest" INTEREST_IN_REINVEST, "Other" DIVIDEND_REINVEST, and no
        // memo OTHER_IN.
        for (String memo : new String[] {"Cap gain div", "Capital gain", "Interest", "Other", null}) {
            // Inserts the MEMO just before INVTRAN ends; a null memo leaves the trade without one.
            trades.append(trade("REINVEST", "<INCOMETYPE>MISC<TOTAL>-10<SUBACCTSEC>CASH<UNITS>1<UNITPRICE>10")
                .replace("</INVTRAN>", memo == null ? "</INVTRAN>" : "<MEMO>" + memo + "</INVTRAN>"));
        }
        // A transfer in maps to SHARES_IN, as TypeMapper maps TRANSFER.
        trades.append(trade("TRANSFER", "<SUBACCTSEC>CASH<UNITS>3<TFERACTION>IN<POSTYPE>LONG<UNITPRICE>1"));
        assertEquals(Arrays.asList(TransactionAction.DIVIDEND_REINVEST, TransactionAction.CAPGAIN_REINVEST,
            TransactionAction.INTEREST_IN_REINVEST, TransactionAction.DIVIDEND_REINVEST, TransactionAction.OTHER_IN,
            TransactionAction.SHARES_IN), actions(load(trades.toString(), "", "")));
    }

    @Test
    public void currencyFallsBackAndRateIsOne() {
        // The %s slot takes an optional CURRENCY element; the expense template below works the
        // same way.
        String position = "<POSSTOCK><INVPOS><SECID><UNIQUEID>X<UNIQUEIDTYPE>CUSIP</SECID><HELDINACCT>CASH" +
            "<POSTYPE>LONG<UNITS>1<UNITPRICE>1<MKTVAL>1<DTPRICEASOF>20260101%s</INVPOS></POSSTOCK>";
        String expense = "<TOTAL>-1<SUBACCTSEC>CASH%s";
        // Three expenses and three positions, each with a known currency, the unknown code ZZZ,
        // and none.
        Portfolio p = load(trade("INVEXPENSE", String.format(expense, "<CURRENCY>CAD")) +
                trade("INVEXPENSE", String.format(expense, "<CURRENCY>ZZZ")) + trade("INVEXPENSE", String.format(expense, "")),
            String.format(position, "<CURRENCY>EUR") + String.format(position, "<CURRENCY>ZZZ") +
                String.format(position, ""), "");

        List<Position> lots = p.getPositions("X");
        assertEquals(Currency.valueOfCurrency("EUR"), lots.get(0).getCurrency());
        assertTrue(lots.get(0).getExchangeRate().isEqualTo(Money.ONE));
        // On a position, ZZZ leaves the currency null, while on a transaction it becomes USD, as
        // does a missing currency on either.
        assertNull(lots.get(1).getCurrency());
        assertEquals(Currency.USD, lots.get(2).getCurrency());
        List<PortfolioTransaction> ledger = p.getLedger().getTransactions();
        assertEquals(Currency.valueOfCurrency("CAD"), ledger.get(0).getCurrency());
        assertEquals(Currency.USD, ledger.get(1).getCurrency());
        assertEquals(Currency.USD, ledger.get(2).getCurrency());
        // valueOfCurrency itself gives USD for an unknown code.
        assertEquals(Currency.USD, Currency.valueOfCurrency("ZZZ"));
    }

    @Test
    public void tickersAreNormalised() {
        // Spaces, dots, quotes, plus signs and slashes become hyphens, and a leading caret is
        // dropped. A blank ticker falls back to the given id.
        assertEquals("BRK-B", loader.normalizeTicker("BRK B", "id"));
        assertEquals("BRK-A", loader.normalizeTicker("BRK.A", "id"));
        assertEquals("SPX", loader.normalizeTicker("^SPX", "id"));
        assertEquals("A-B-C-D", loader.normalizeTicker("A'B+C/D", "id"));
        assertEquals("id", loader.normalizeTicker(" ", "id"));
    }
}
