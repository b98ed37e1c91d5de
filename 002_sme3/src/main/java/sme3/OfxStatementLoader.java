/*
 * Turns OFX investment statements into Portfolio objects, either by querying a brokerage over OFX
 * or by parsing a saved response stream, and rebuilds loaded portfolios so their ledgers agree
 * with their holdings. The online calls go through initInstitution, which installs ofx4j context
 * holders, before reading a profile, an account list or a statement. Stream loading goes through
 * unmarshalEnvelope and then extractStatement. Both paths end in buildPortfolio, which must run
 * loadSecurities before positions and transactions, because the security maps filled there supply
 * the tickers, names, currencies and option data that the later steps look up. Those maps live on
 * the loader instance and are never cleared, so a loader reused across statements keeps earlier
 * entries. copyPortfolio is a separate reconciliation path, built on reconcileHoldings and the lot
 * helpers near the end.
 */
package sme3;

import com.norlanix.base.AppSettings;
import com.norlanix.base.Currency;
import com.norlanix.base.Money;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.sf.ofx4j.OFXException;
import net.sf.ofx4j.client.FinancialInstitution;
import net.sf.ofx4j.client.FinancialInstitutionData;
import net.sf.ofx4j.client.FinancialInstitutionDataStore;
import net.sf.ofx4j.client.FinancialInstitutionProfile;
import net.sf.ofx4j.client.FinancialInstitutionService;
import net.sf.ofx4j.client.InvestmentAccount;
import net.sf.ofx4j.client.context.DefaultApplicationContext;
import net.sf.ofx4j.client.context.DefaultConnectionEnhancer;
import net.sf.ofx4j.client.context.DefaultV1HeaderContext;
import net.sf.ofx4j.client.context.OFXApplicationContextHolder;
import net.sf.ofx4j.client.context.OFXConnectionEnhancerHolder;
import net.sf.ofx4j.client.context.OFXV1HeaderContextHolder;
import net.sf.ofx4j.client.impl.FinancialInstitutionImpl;
import net.sf.ofx4j.client.impl.FinancialInstitutionServiceImpl;
import net.sf.ofx4j.client.net.OFXServerException;
import net.sf.ofx4j.client.net.OFXV1Connection;
import net.sf.ofx4j.domain.data.MessageSetProfile;
import net.sf.ofx4j.domain.data.MessageSetType;
import net.sf.ofx4j.domain.data.ResponseEnvelope;
import net.sf.ofx4j.domain.data.banking.BankAccountDetails;
import net.sf.ofx4j.domain.data.banking.BankAccountInfo;
import net.sf.ofx4j.domain.data.common.Transaction;
import net.sf.ofx4j.domain.data.investment.accounts.ActivationStatus;
import net.sf.ofx4j.domain.data.investment.accounts.InvestmentAccountDetails;
import net.sf.ofx4j.domain.data.investment.accounts.InvestmentAccountInfo;
import net.sf.ofx4j.domain.data.investment.positions.BasePosition;
import net.sf.ofx4j.domain.data.investment.positions.DebtPosition;
import net.sf.ofx4j.domain.data.investment.positions.InvestmentPositionList;
import net.sf.ofx4j.domain.data.investment.positions.OptionsPosition;
import net.sf.ofx4j.domain.data.investment.statements.InvestmentBalance;
import net.sf.ofx4j.domain.data.investment.statements.InvestmentStatementResponse;
import net.sf.ofx4j.domain.data.investment.statements.InvestmentStatementResponseMessageSet;
import net.sf.ofx4j.domain.data.investment.statements.InvestmentStatementResponseTransaction;
import net.sf.ofx4j.domain.data.investment.transactions.BaseBuyInvestmentTransaction;
import net.sf.ofx4j.domain.data.investment.transactions.BaseInvestmentTransaction;
import net.sf.ofx4j.domain.data.investment.transactions.BaseSellInvestmentTransaction;
import net.sf.ofx4j.domain.data.investment.transactions.BuyMutualFundTransaction;
import net.sf.ofx4j.domain.data.investment.transactions.BuyOptionTransaction;
import net.sf.ofx4j.domain.data.investment.transactions.BuyStockTransaction;
import net.sf.ofx4j.domain.data.investment.transactions.BuyType;
import net.sf.ofx4j.domain.data.investment.transactions.CloseOptionTransaction;
import net.sf.ofx4j.domain.data.investment.transactions.IncomeTransaction;
import net.sf.ofx4j.domain.data.investment.transactions.IncomeType;
import net.sf.ofx4j.domain.data.investment.transactions.InvestmentBankTransaction;
import net.sf.ofx4j.domain.data.investment.transactions.InvestmentExpenseTransaction;
import net.sf.ofx4j.domain.data.investment.transactions.InvestmentTransactionList;
import net.sf.ofx4j.domain.data.investment.transactions.MarginInterestTransaction;
import net.sf.ofx4j.domain.data.investment.transactions.ReinvestIncomeTransaction;
import net.sf.ofx4j.domain.data.investment.transactions.ReturnOfCapitalTransaction;
import net.sf.ofx4j.domain.data.investment.transactions.SellMutualFundTransaction;
import net.sf.ofx4j.domain.data.investment.transactions.SellOptionTransaction;
import net.sf.ofx4j.domain.data.investment.transactions.SellStockTransaction;
import net.sf.ofx4j.domain.data.investment.transactions.SellType;
import net.sf.ofx4j.domain.data.investment.transactions.SplitTransaction;
import net.sf.ofx4j.domain.data.investment.transactions.TransactionType;
import net.sf.ofx4j.domain.data.investment.transactions.TransferInvestmentTransaction;
import net.sf.ofx4j.domain.data.seclist.BaseSecurityInfo;
import net.sf.ofx4j.domain.data.seclist.DebtSecurityInfo;
import net.sf.ofx4j.domain.data.seclist.OptionSecurityInfo;
import net.sf.ofx4j.domain.data.seclist.SecurityList;
import net.sf.ofx4j.domain.data.seclist.SecurityListResponseMessageSet;
import net.sf.ofx4j.domain.data.signup.AccountProfile;
import net.sf.ofx4j.io.AggregateUnmarshaller;
import net.sf.ofx4j.io.OFXParseException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OfxStatementLoader {
    private static final Logger log = LoggerFactory.getLogger(OfxStatementLoader.class);
    /**
     * Used only to print the end date in the request log line of fetchStatement.
     */
    static final DateTimeFormatter timestampFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS Z");
    /**
     * Day-only pattern that prints the statement start and parses it back, which drops the time of
     * day.
     */
    static final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyyMMdd");
    /**
     * resolveContractMultiplier needs the whole ticker to match: one or more uppercase letters,
     * then a 7, then anything. So "ABC7X" matches, while "ABC" and "abc7" do not.
     */
    static final Pattern optionSymbolPattern = Pattern.compile("[A-Z]+7.*");

    /**
     * Supplies the factory for portfolios, positions and transactions, and the registry that
     * makeUniqueName checks.
     */
    PortfolioWorkspace workspace;
    FinancialInstitutionDataStore dataStore;
    /**
     * Maps a security unique id to its normalized ticker. Filled by loadSecurities and read
     * through tickerFor, which falls back to the id itself.
     */
    Map<String, String> tickerSymbols = new HashMap<String, String>();
    /**
     * Maps a security unique id to the name from the security list, read through nameFor.
     */
    Map<String, String> securityNames = new HashMap<String, String>();
    /**
     * Maps a security id to its currency. A security without a currency code gets the portfolio
     * currency. currencyFor falls back to USD only for ids that were never listed.
     */
    Map<String, Currency> currencies = new HashMap<String, Currency>();

    /**
     * Option securities by id. applyTransfer reads the shares per contract from here.
     */
    Map<String, OptionSecurityInfo> optionInfos = new HashMap<String, OptionSecurityInfo>();
    Map<String, DebtSecurityInfo> debtInfos = new HashMap<String, DebtSecurityInfo>();

    public OfxStatementLoader(PortfolioWorkspace workspace, FinancialInstitutionDataStore dataStore) {
        this.workspace = workspace;
        this.dataStore = dataStore;
    }

    /**
     * Returns the URL of the institution's investment message set, or the signon message set's URL
     * if there is no investment set. Returns null when neither exists or the request fails, and
     * logs the reason. OFXException never escapes this method.
     */
    public String readProfileUrl(BrokerageRequest brokerageRequest) {
        FinancialInstitutionData brokerage = brokerageRequest.getInstitutionData();
        FinancialInstitution fi = initInstitution(brokerage);
        // A new OFX 1.x connection is made for each call. The institution data comes from the
        // looked-up institution, not straight from the request.
        OFXV1Connection con = new OFXV1Connection();
        FinancialInstitutionImpl fii = new FinancialInstitutionImpl(fi.getData(), con);
        try {
            FinancialInstitutionProfile profile = fii.readProfile();
            String name = profile.getFinancialInstitutionName();
            String url = null;
            MessageSetProfile msp1 = profile.getMessageSetProfile(MessageSetType.investment);
            if (msp1 != null) {
                url = msp1.getUrl();
            } else {
                MessageSetProfile msp2 = profile.getMessageSetProfile(MessageSetType.signon);
                if (msp2 != null) {
                    url = msp2.getUrl();
                } else {
                    // url stays null here, so the caller gets the same null as on a failed
                    // request.
                    log.warn("No investment or signon messageSet.");
                }
            }
            log.info("BrokerageProfile: {} - {}", name, url);
            return url;
        } catch (OFXServerException e) {
            // Server errors also log the HTTP status. This catch stands before the general
            // OFXException catch, so it handles its subtype first.
            log.error("Could not read brokerage profile for: {}. Http response code: {}", brokerageRequest
                .getInstitutionData().getName(), e.getHttpCode(), e);
            return null;
        } catch (OFXException e) {
            log.error("Could not read brokerage profile for: {}", brokerageRequest.getInstitutionData().getName(), e);
            return null;
        }
    }

    /**
     * Asks the institution for the user's account profiles and maps them through collectAccounts.
     * Any OFX failure is logged with the username masked, and an empty list is returned instead of
     * an exception.
     */
    public List<AccountSummary> loadAccounts(BrokerageRequest brokerageRequest) {
        FinancialInstitutionData brokerage = brokerageRequest.getInstitutionData();
        FinancialInstitution fi = initInstitution(brokerage);
        OFXV1Connection con = new OFXV1Connection();
        FinancialInstitutionImpl fii = new FinancialInstitutionImpl(fi.getData(), con);
        // Starts empty so the error paths return an empty list rather than null.
        List<AccountSummary> accounts = new ArrayList<>();
        try {
            Collection<AccountProfile> profiles =
                fii.readAccountProfiles(brokerageRequest.getUsername(), brokerageRequest.getPassword());
            accounts = collectAccounts(brokerageRequest, profiles);
        } catch (OFXServerException e) {
            log.error("Could not read accounts for user: {}. Http response code: {}",
                MaskUtil.mask(brokerageRequest.getUsername(), 0), e.getHttpCode(), e);
        } catch (OFXException e) {
            log.error("Could not read accounts for user: {}", MaskUtil.mask(brokerageRequest.getUsername(), 0), e);
        }
        return accounts;
    }

    /**
     * Builds one AccountSummary for each usable profile. An investment profile counts when it is
     * not PENDING and has account details. Any other profile is tried as a bank account, and a
     * profile with neither kind of details is dropped.
     */
    List<AccountSummary> collectAccounts(BrokerageRequest brokerageRequest, Collection<AccountProfile> profiles) {
        List<AccountSummary> accounts = new ArrayList<>();
        for (AccountProfile profile : profiles) {
            InvestmentAccountInfo info = profile.getInvestmentSpecifics();
            // A pending investment profile, or one without details, falls to the else branch and
            // is kept only if it also carries bank details.
            if (info != null && info.getActivationStatusEnum() != ActivationStatus.PENDING &&
                info.getInvestmentAccount() != null) {
                InvestmentAccountDetails details = info.getInvestmentAccount();
                AccountSummary account = new AccountSummary();
                account.setActivationStatus(info.getActivationStatus());
                account.setUsAccountType(info.getUnitedStatesAccountType());
                account.setInvestmentAccountType(info.getInvestmentAccountType());
                account.setAccountKey(details.getAccountKey());
                account.setAccountNumber(details.getAccountNumber());
                account.setBrokerId(details.getBrokerId());
                accounts.add(account);
            } else {
                BankAccountInfo bankInfo = profile.getBankSpecifics();
                if (bankInfo != null && bankInfo.getBankAccount() != null) {
                    BankAccountDetails details = bankInfo.getBankAccount();
                    AccountSummary account = new AccountSummary();
                    // Bank accounts have no activation status or investment types, so these stay
                    // null.
                    account.setActivationStatus(null);
                    account.setUsAccountType(null);
                    account.setInvestmentAccountType(null);
                    account.setAccountKey(details.getAccountKey());
                    account.setAccountNumber(details.getAccountNumber());
                    // Bank account details give no broker id here, so the broker id configured for
                    // the institution is used.
                    account.setBrokerId(brokerageRequest.getInstitutionData().getBrokerId());
                    accounts.add(account);
                }
            }
        }
        // Only a masked username reaches the log, here and in the error paths above.
        log.info("Found {} accounts at {} for username, {}", accounts.size(),
            brokerageRequest.getInstitutionData().getName(), MaskUtil.mask(brokerageRequest.getUsername(), 0));
        for (AccountSummary s : accounts) {
            log.info(s.toString());
        }
        return accounts;
    }

    /**
     * Online path: sets up the institution and its contexts, opens the investment account with the
     * request's credentials, fetches a statement for the requested or default range, and builds
     * the portfolio. A failed fetch surfaces as a LoadException from fetchStatement.
     */
    public Portfolio loadPortfolio(BrokerageRequest brokerageRequest) {

        FinancialInstitution fi = initInstitution(brokerageRequest.getInstitutionData());

        InvestmentAccount account = loadInvestmentAccount(fi, brokerageRequest.getAccountNumber(),
            brokerageRequest.getUsername(), brokerageRequest.getPassword());

        InvestmentStatementResponse response = readStatement(account, brokerageRequest);

        return buildPortfolio(brokerageRequest, response);
    }

    /**
     * Load a portfolio from an input stream.
     */
    public Portfolio loadPortfolioFromStream(BrokerageRequest request, InputStream stream) {

        try {
            // Parses the whole stream as an OFX response envelope. IO, parse and missing-section
            // errors are all rethrown as LoadException with the cause attached.
            ResponseEnvelope envelope = unmarshalEnvelope(stream);

            // extractStatement throws OFXException when any level of the investment statement is
            // missing; it is caught below.
            InvestmentStatementResponse response = extractStatement(envelope);

            return buildPortfolio(request, response);

        } catch (IOException e) {
            throw new LoadException("Problem loading from input stream.", e);
        } catch (OFXParseException e) {
            throw new LoadException("Problem loading from input stream.", e);
        } catch (OFXException e) {
            throw new LoadException("Problem loading from input stream.", e);
        }
    }

    /**
     * Must run before any request. It looks up the institution, then installs application and
     * header contexts built from that institution's data, plus a default connection enhancer, in
     * ofx4j's holder classes. A later call for another institution replaces them.
     */
    protected FinancialInstitution initInstitution(FinancialInstitutionData brokerage) {

        FinancialInstitution fi = lookupInstitution(brokerage);

        // Passes fi.getData(), which must be an InstitutionData, because both context setters cast
        // it.
        setUpContexts(fi.getData());

        setConnectionEnhancer();
        return fi;
    }

    protected static void setUpContexts(FinancialInstitutionData brokerage) {

        setApplicationContext(brokerage);
        setHeaderContext(brokerage);
    }

    protected static void setApplicationContext(FinancialInstitutionData brokerage) {
        // Throws ClassCastException when the data is not an InstitutionData.
        InstitutionData data = (InstitutionData) brokerage;
        // The app id and app version identify the client application in the OFX sign-on request.
        DefaultApplicationContext dac = new DefaultApplicationContext(data.getAppId(), data.getAppVersion());
        OFXApplicationContextHolder.setCurrentContext(dac);
    }

    protected static void setHeaderContext(FinancialInstitutionData brokerage) {
        InstitutionData data = (InstitutionData) brokerage;
        // Carries the institution's configured header version into the OFX 1.x request header.
        DefaultV1HeaderContext dhc = new DefaultV1HeaderContext(data.getHeaderVersion());
        OFXV1HeaderContextHolder.setOFXV1HeaderContext(dhc);
    }

    /**
     * Installs a new default enhancer on every call, replacing any enhancer set before.
     */
    protected void setConnectionEnhancer() {
        DefaultConnectionEnhancer dce = new DefaultConnectionEnhancer();
        OFXConnectionEnhancerHolder.setConnectionEnhancer(dce);
    }

    /**
     * Resolves the data through ofx4j's FinancialInstitutionServiceImpl into the institution
     * object used for profile, account and statement requests.
     */
    protected FinancialInstitution lookupInstitution(FinancialInstitutionData brokerage) {
        FinancialInstitutionService fis = new FinancialInstitutionServiceImpl();
        return fis.getFinancialInstitution(brokerage);
    }

    /**
     * Identifies the account only by the request's account number and the institution's broker id;
     * the account type fields stay unset.
     */
    protected InvestmentAccount loadInvestmentAccount(FinancialInstitution fi, String accountNumber, String username,
                                                      String password) {

        InvestmentAccountDetails details = new InvestmentAccountDetails();
        details.setAccountNumber(accountNumber);
        details.setBrokerId(fi.getData().getBrokerId());
        return fi.loadInvestmentAccount(details, username, password);
    }

    protected InvestmentStatementResponse readStatement(InvestmentAccount account, BrokerageRequest brokerageRequest) {

        // check to see if range to import is used or default one
        if (brokerageRequest.isDateRangeSet()) // i.e. range used
        {
            return fetchStatement(account, brokerageRequest.getStartDate(), brokerageRequest.getEndDate());
        } else {
            // With no range set, the statement runs from defaultStartDate to defaultEndDate, which
            // subclasses can override.
            return readDefaultStatement(account, brokerageRequest);
        }
    }

    protected InvestmentStatementResponse readDefaultStatement(InvestmentAccount account,
                                                               BrokerageRequest brokerageRequest) {
        return fetchStatement(account, defaultStartDate(brokerageRequest), defaultEndDate(brokerageRequest));
    }

    /**
     * A fixed start-of-day date in the JVM default zone. The request argument is ignored, so in
     * this class every default range starts on the same day.
     */
    protected Date defaultStartDate(BrokerageRequest brokerageRequest) {
        return new LocalDate(1990, 1, 1).toDateTimeAtStartOfDay().toDate();
    }

    /**
     * Null here makes fetchStatement pass null as the end date.
     */
    protected Date defaultEndDate(BrokerageRequest brokerageRequest) {
        return null;
    }

    /**
     * Cuts the start to a whole day by printing it as yyyyMMdd and parsing it back in the default
     * zone, so a start at 14:30 becomes midnight of that day. The end date is passed unchanged and
     * may be null. OFX failures are rethrown as LoadException, and server errors also log the HTTP
     * code.
     */
    protected InvestmentStatementResponse fetchStatement(InvestmentAccount account, Date startDate, Date endDate) {
        try {

            // startDate must not be null, because formatOfxDate calls getTime on it.
            String start = formatOfxDate(startDate);

            log.info("OFX request from {} to {}", start, endDate != null ? timestampFormat.print(endDate.getTime())
                : "null");
            return account.readStatement(dateFormat.parseDateTime(start).toDate(), endDate);

        } catch (OFXServerException e) {
            log.error("Could not read brokerage statement. Http response code: {}", e.getHttpCode(), e);
            throw new LoadException("Problem reading statement.", e);
        } catch (OFXException e) {
            throw new LoadException("Problem reading statement.", e);
        }
    }

    /**
     * Prints in the JVM default zone, so the day can differ from the date's day in another zone.
     */
    protected String formatOfxDate(Date date) {
        // date only, as yyyyMMdd
        return dateFormat.print(date.getTime());
    }

    /**
     * Build a Portfolio object from the OFX data.
     */
    protected Portfolio buildPortfolio(BrokerageRequest brokerageRequest,
                                       InvestmentStatementResponse response) {

        // Creates a new portfolio from the workspace factory. The steps below fill it in a fixed
        // order.
        Portfolio p = workspace.getFactory().createPortfolio();

        // The name joins account number and broker id with an at sign, e.g. account 12345 at
        // broker id B1 gives "12345@B1".
        p.setName(response.getAccount().getAccountNumber() + "@" +
            response.getAccount().getBrokerId());

        // The statement's currency code becomes the portfolio currency. It is also the fallback
        // for securities and positions that have no code of their own.
        p.setCurrency(Currency.valueOfCurrency(response.getCurrencyCode()));

        // Institution data is present on the online path, and the description then includes the
        // username. Stream loads record only the source name.
        if (brokerageRequest.getInstitutionData() != null)
            p.setDescription("Brokerage: " + brokerageRequest
                .getInstitutionData().getName() + "\nAct no.: " + response.getAccount().getAccountNumber() +
                "\nUser: " + brokerageRequest.getUsername());
        else
            p.setDescription("Loaded from stream: " + brokerageRequest.getSourceName());

        // The request also carries the built portfolio and the statement date back to the caller.
        brokerageRequest.setPortfolio(p);
        // record the date of the statement
        brokerageRequest.setStatementDate(response.getDateOfStatement());

        log.debug("Portfolio: {}, {}, {}", p.getName(), p.getCurrency(),
            brokerageRequest.getStartDate().getTime());

        // Must come first, because positions and transactions look up tickers, names, currencies
        // and option data in the maps this fills.
        loadSecurities(response, p);

        loadCashBalance(response, p);

        // Positions are added before the ledger gets its transactions. finishPortfolio then sorts
        // the ledger and recalculates.
        loadPositions(response, p);

        p.getLedger().addTransactions(loadTransactions(response, p));

        finishPortfolio(p);

        return p;
    }

    /**
     * Reads the full OFX response into a ResponseEnvelope with ofx4j's AggregateUnmarshaller.
     * extractStatement then picks out the parts buildPortfolio needs.
     */
    ResponseEnvelope unmarshalEnvelope(InputStream in) throws IOException, OFXParseException {
        AggregateUnmarshaller<ResponseEnvelope> unmarshaller =
            new AggregateUnmarshaller<>(ResponseEnvelope.class);
        return unmarshaller.unmarshal(in);
    }

    /**
     * Records each listed security under its unique id in the ticker, name and currency maps, and
     * in the option map when its info is an option. With no list, tickerFor and nameFor return the
     * raw id and currencyFor returns USD.
     */
    protected void loadSecurities(InvestmentStatementResponse response, Portfolio portfolio) {

        SecurityList secList;
        if ((secList = response.getSecurityList()) != null &&
            secList.getSecurityInfos() != null) {

            log.debug("SecurityList:");

            for (BaseSecurityInfo info : secList.getSecurityInfos()) {

                log.debug("  {},{},{},{},{},{},{},{},{},{},{}",
                    info.getClass().getSimpleName(),
                    info.getCurrencyCode(),
                    info.getFiId(),
                    info.getMemo(),
                    info.getRating(),
                    info.getSecurityId().getUniqueId(),
                    info.getSecurityInfo().getTickerSymbol(),
                    info.getSecurityName(),
                    info.getTickerSymbol(),
                    info.getUnitPrice(),
                    info.getUnitPriceAsOfDate());

                // The ticker comes from the nested security info. A blank ticker makes the unique
                // id itself the ticker.
                String ofxSymbol = info.getSecurityInfo().getTickerSymbol();
                String ticker = normalizeTicker(ofxSymbol, info.getSecurityId().getUniqueId());
                // A repeated id overwrites the earlier entry. Entries from statements this loader
                // read before are kept.
                tickerSymbols.put(info.getSecurityId().getUniqueId(), ticker);
                securityNames.put(info.getSecurityId().getUniqueId(), info.getSecurityName());
                // A null currency code stores the portfolio currency, so the portfolio currency
                // must already be set, as buildPortfolio does.
                currencies.put(info.getSecurityId().getUniqueId(),
                    convertCurrency(ofxCurrency(info.getCurrencyCode()), portfolio.getCurrency()));

                if (info instanceof OptionSecurityInfo) {
                    optionInfos.put(info.getSecurityId().getUniqueId(), (OptionSecurityInfo) info);
                }
                if (info instanceof DebtSecurityInfo) {
                    debtInfos.put(info.getSecurityId().getUniqueId(), (DebtSecurityInfo) info);
                }
            }
        } else {
            log.debug("SecurityList: NONE");
        }
    }

    /**
     * Removes carets and spaces, turns apostrophes, plus signs and slashes into hyphens, and maps
     * the two BRK class forms to hyphenated ones. For example "^GSPC" gives "GSPC", "AB C'D" gives
     * "ABC-D", and "BRK.B" gives "BRK-B". Null or blank input returns fallbackId.
     */
    String normalizeTicker(String raw, String fallbackId) {
        if (raw == null || raw.trim().isEmpty()) {
            return fallbackId;
        }
        String ticker = raw;
        ticker = ticker.replaceAll("\\^", "");
        ticker = ticker.replaceAll(" ", "");
        // The character class replaces each of the three characters with a hyphen, one for one.
        // Dots are left alone except in the BRK cases below.
        ticker = ticker.replaceAll("['+/]", "-");
        if (ticker.equals("BRKA") || ticker.equals("BRK.A")) {
            ticker = "BRK-A";
        } else if (ticker.equals("BRKB") || ticker.equals("BRK.B")) {
            ticker = "BRK-B";
        }
        return ticker;
    }

    /**
     * Sets the portfolio cash to the statement's available cash and returns it; margin and short
     * balances are only logged. With no balance, the portfolio cash is left as it was and ZERO is
     * returned.
     */
    protected Money loadCashBalance(InvestmentStatementResponse response, Portfolio portfolio) {

        Money money;
        InvestmentBalance ibal;
        if ((ibal = response.getAccountBalance()) != null) {

            log.debug("Account: {}@{} = {}, {}, {}",
                response.getAccount().getAccountNumber(),
                response.getAccount().getBrokerId(),
                ibal.getAvailableCash(),
                ibal.getMarginBalance(),
                ibal.getShortBalance());

            money = new Money(ibal.getAvailableCash());
            portfolio.setCashBalance(money);

        } else {
            log.debug("Account: no balance.");
            money = Money.ZERO;
        }
        return money;
    }

    /**
     * Creates one Position for each statement position. Ticker and name come from the security
     * maps, the absolute units become shares, and the unit price becomes both quote and price.
     * Shares are then adjusted for options and debt.
     */
    protected void loadPositions(InvestmentStatementResponse response, Portfolio portfolio) {

        InvestmentPositionList invp;

        if ((invp = response.getPositionList()) != null &&
            invp.getPositions() != null) {

            log.debug("InvestmentPositions:");

            for (BasePosition p : invp.getPositions()) {

                log.debug("  {},{},{},{},{},{},{},{}[{}]",
                    p.getClass().getSimpleName(),
                    tickerFor(p.getSecurityId().getUniqueId()),
                    p.getPositionType(),
                    p.getUnitPrice(),
                    p.getUnits(),
                    p.getMarketValue(),
                    p.getSecurityId().getUniqueId(),
                    p.getSecurityId().getUniqueIdType(),
                    p.getMemo());

                Position position = workspace.getFactory().createPosition();
                position.setSymbol(tickerFor(p.getSecurityId().getUniqueId()));
                position.setSymbolName(nameFor(p.getSecurityId().getUniqueId()));
                position.setPositionType(TypeMapper.toPositionType(p.getPositionTypeEnum()));
                // The sign is dropped here; long or short is carried only by the position type set
                // above.
                position.setShares(new Money(p.getUnits()).abs());
                position.setMemo(p.getMemo());
                // the statement has no purchase date, so the current date is used
                position.setPurchaseDate(new Date());
                position.getQuote().setPrice(new Money(p.getUnitPrice()));
                position.setPrice(new Money(p.getUnitPrice()));
                // Set before applyPositionCurrency, which reads the portfolio's currency as its
                // fallback.
                position.setPortfolio(portfolio);
                applyPositionCurrency(position, ofxCurrency(p.getCurrencyCode()));

                if (p instanceof OptionsPosition) {
                    // Positions use a fixed 100 shares per contract, so 2 contracts give 200
                    // shares.
                    position.setShares(position.getShares().times(100));
                }

                if (p instanceof DebtPosition) {
                    // With a nonzero price, debt shares become market value over price, e.g. 9800
                    // / 98 gives 100. With a zero price the absolute units stay.
                    if (position.getPrice().isNonZero()) {
                        // nominal = market value / price
                        position.setShares(new Money(p.getMarketValue())
                            .divide(position.getPrice()));
                    }
                }

                portfolio.addPosition(position);
            }
        } else {
            log.debug("InvestmentPositions: NONE");
        }
    }

    /**
     * Converts investment transactions and then bank transactions into PortfolioTransactions, each
     * group in statement order. Returns an empty list when the statement has no transaction list.
     * Each investment transaction first gets the common fields and a TypeMapper action; a
     * type-specific apply method then fills symbol and amounts and may replace the action.
     */
    protected List<PortfolioTransaction> loadTransactions(InvestmentStatementResponse response,
                                                          Portfolio portfolio) {

        List<PortfolioTransaction> transactions = new ArrayList<>();

        InvestmentTransactionList invt;

        if ((invt = response.getInvestmentTransactionList()) == null) {

            log.debug("Investment Transactions: NONE");

            return transactions;
        }

        if (invt.getInvestmentTransactions() != null) {

            log.debug("Investment Transactions: {} to {}",
                invt.getStart(),
                invt.getEnd());

            for (BaseInvestmentTransaction it : invt.getInvestmentTransactions()) {

                log.debug("  {},{},{},{},{},{}",
                    it.getClass().getSimpleName(),
                    it.getTransactionType(),
                    it.getTransactionId(),
                    it.getSettlementDate(),
                    it.getTradeDate(),
                    it.getMemo());

                PortfolioTransaction pt = workspace.getFactory().createTransaction();

                pt.setDate(it.getTradeDate());
                pt.setAction(TypeMapper.toAction(it.getTransactionType()));
                pt.setTransactionId(it.getTransactionId());
                pt.setMemo(it.getMemo());
                // The portfolio currency is the default. The apply methods change it only when the
                // transaction carries a currency code that resolves.
                pt.setCurrency(portfolio.getCurrency());
                pt.setTargetCurrency(null);

                // Types that TypeMapper does not map are skipped and never reach the returned
                // list.
                if (pt.getAction() == null) {
                    log.info(
                        "Ignoring OFX transaction for type: {}", it.getTransactionType());
                    continue;
                }

                switch (it.getTransactionType()) {

                    case BUY_STOCK:
                    case BUY_DEBT:
                    case BUY_MUTUAL_FUND:
                    case BUY_OPTION:
                    case BUY_OTHER:

                        applyBuy(it, pt);
                        break;

                    case SELL_STOCK:
                    case SELL_DEBT:
                    case SELL_MUTUAL_FUND:
                    case SELL_OPTION:
                    case SELL_OTHER:

                        applySell(it, pt);
                        break;

                    case CLOSE_OPTION:

                        applyCloseOption(it, pt);
                        break;

                    case REINVEST_INCOME:

                        applyReinvestIncome(it, pt);
                        break;

                    case INCOME:

                        applyIncome(it, pt);
                        break;

                    case INVESTMENT_EXPENSE:
                    case MARGIN_INTEREST:

                        applyExpense(it, pt);
                        break;

                    case TRANSFER:

                        applyTransfer(it, pt);
                        break;

                    case RETURN_OF_CAPITAL:

                        applyReturnOfCapital(it, pt);
                        break;

                    case SPLIT:

                        applySplit(it, pt);
                        break;

                    // A mapped type with no handler here is still added, with only the common
                    // fields set.
                    default:

                        log.warn("Ignoring OFX Transaction for type: {}", it.getTransactionType());
                        break;
                }

                transactions.add(pt);
            }
        }

        if (invt.getBankTransactions() != null) {

            log.debug("Bank Transactions:");

            for (InvestmentBankTransaction ibt : invt.getBankTransactions()) {

                Transaction it = ibt.getTransaction();

                log.debug("  {},{},{},{},{},{},{},{}",
                    it.getClass().getSimpleName(),
                    it.getTransactionType(),
                    it.getBigDecimalAmount(),
                    it.getDatePosted(),
                    it.getDateAvailable(),
                    it.getDateInitiated(),
                    it.getMemo(),
                    it.getId());

                PortfolioTransaction pt = workspace.getFactory().createTransaction();

                pt.setTransactionId(it.getId());
                pt.setMemo(it.getMemo());

                // The date is taken from posted, then available, then initiated. With none of
                // them, no date is set here.
                if (it.getDatePosted() != null)
                    pt.setDate(it.getDatePosted());
                else if (it.getDateAvailable() != null)
                    pt.setDate(it.getDateAvailable());
                else if (it.getDateInitiated() != null)
                    pt.setDate(it.getDateInitiated());

                // The bank action is chosen from type, signed amount and memo together, so it
                // reads the sign before the amount is made absolute below.
                pt.setAction(TypeMapper.toBankAction(it.getTransactionType(),
                    it.getBigDecimalAmount(),
                    it.getMemo()));

                // For bank entries the amount equals the absolute total.
                pt.setTotal(new Money(it.getBigDecimalAmount()).abs());
                pt.setAmount(pt.getTotal());
                // Bank transactions pass the statement's own currency object, so its exchange rate
                // is used rather than the fixed rate from ofxCurrency.
                applyTransactionCurrency(pt, it.getCurrency());

                transactions.add(pt);
            }
        }

        return transactions;
    }

    /**
     * Apply Return of Capital.
     */
    protected void applyReturnOfCapital(BaseInvestmentTransaction it,
                                        PortfolioTransaction pt) {

        // Reached only from the RETURN_OF_CAPITAL case. The absolute total is both total and
        // amount, with no commission or fees.
        ReturnOfCapitalTransaction rcap = (ReturnOfCapitalTransaction) it;

        log.debug("    {},{}",
            tickerFor(rcap.getSecurityId().getUniqueId()),
            rcap.getTotal());

        applyTransactionCurrency(pt, ofxCurrency(rcap.getCurrencyCode()));
        pt.setAffectsCash(true);
        pt.setCommission(Money.ZERO);
        pt.setFees(Money.ZERO);
        pt.setTotal(new Money(rcap.getTotal()).abs());
        pt.setAmount(pt.getTotal());
        pt.setSymbol(tickerFor(rcap.getSecurityId().getUniqueId()));
        pt.setSymbolName(nameFor(rcap.getSecurityId().getUniqueId()));
    }

    /**
     * Apply Split
     */
    protected void applySplit(BaseInvestmentTransaction it,
                              PortfolioTransaction pt) {

        // Stores the split ratio in shares. When new and old units are both given, a forward split
        // (more new units) passes the larger of numerator and denominator first. So numerator 1
        // and denominator 2 with 200 new and 100 old units gives Fraction(2, 1).
        SplitTransaction split = (SplitTransaction) it;

        log.debug("    {},{},{},{},{}",
            tickerFor(split.getSecurityId().getUniqueId()),
            split.getNumerator(),
            split.getDenominator(),
            split.getNewUnits(),
            split.getOldUnits());

        // A split moves no cash and has no commission or fees.
        pt.setAffectsCash(false);
        pt.setCommission(Money.ZERO);
        pt.setFees(Money.ZERO);
        pt.setSymbol(tickerFor(split.getSecurityId().getUniqueId()));
        pt.setSymbolName(nameFor(split.getSecurityId().getUniqueId()));

        // Without both unit counts, numerator and denominator are used in the order given, so 3
        // over 2 becomes Fraction(3, 2).
        if (split.getNewUnits() == null ||
            split.getOldUnits() == null) {

            // without new/old units the numerator/denominator is taken as given

            Fraction fraction = new Fraction(split.getNumerator()
                .intValue(),
                split.getDenominator()
                    .intValue());
            pt.setShares(new Money(fraction.doubleValue()));

        } else {

            if (split.getNewUnits() > split.getOldUnits()) {

                Fraction f;
                Money ratio;
                if (split.getNumerator() != null &&
                    split.getDenominator() != null) {

                    if (split.getNumerator() > split.getDenominator()) {
                        f = new Fraction(split.getNumerator()
                            .intValue(),
                            split.getDenominator()
                                .intValue());
                    } else {
                        f =
                            new Fraction(split.getDenominator()
                                .intValue(),
                                split.getNumerator()
                                    .intValue());
                    }
                    ratio = new Money(f.doubleValue());
                } else {
                    // Without a stated ratio the unit counts give it, e.g. 300 new over 100 old
                    // units gives 3.0.
                    ratio = new Money((split.getNewUnits()
                        .doubleValue() / split.getOldUnits()
                            .doubleValue()));
                }
                pt.setShares(ratio);

            } else {

                // Reverse split or equal units: the smaller of numerator and denominator goes
                // first, so numerator 10 and denominator 1 gives Fraction(1, 10). Without them, 10
                // new over 100 old units gives 0.1.
                Fraction f;
                Money ratio;
                if (split.getNumerator() != null &&
                    split.getDenominator() != null) {

                    if (split.getNumerator() < split.getDenominator()) {
                        f = new Fraction(split.getNumerator()
                            .intValue(),
                            split.getDenominator()
                                .intValue());
                    } else {
                        f =
                            new Fraction(split.getDenominator()
                                .intValue(),
                                split.getNumerator()
                                    .intValue());
                    }
                    ratio = new Money(f.doubleValue());

                } else {
                    ratio = new Money((split.getNewUnits()
                        .doubleValue() / split.getOldUnits()
                            .doubleValue()));
                }
                pt.setShares(ratio);
            }
        }
    }

    /**
     * Apply Transfer
     */
    protected void applyTransfer(BaseInvestmentTransaction it,
                                 PortfolioTransaction pt) {

        // Only IN and OUT set SHARES_IN or SHARES_OUT. For any other direction, the action from
        // TypeMapper stays.
        TransferInvestmentTransaction xint =
            (TransferInvestmentTransaction) it;

        log.debug("    {}({}[{}]),{},{},{},{},{}",
            tickerFor(xint.getSecurityId().getUniqueId()),
            xint.getSecurityId().getUniqueId(),
            xint.getSecurityId().getUniqueIdType(),
            xint.getUnits(),
            xint.getUnitPrice(),
            xint.getAverageCostBasis(),
            xint.getPositionType(),
            xint.getTransferAction());

        switch (xint.getTransferActionEnum()) {

            case IN:
                pt.setAction(TransactionAction.SHARES_IN);
                break;

            case OUT:
                pt.setAction(TransactionAction.SHARES_OUT);
                break;
        }

        // The currency comes from the security list rather than the transaction, with USD for
        // unknown securities.
        pt.setCurrency(currencyFor(xint.getSecurityId().getUniqueId()));
        pt.setAffectsCash(true);
        pt.setCommission(Money.ZERO);
        pt.setFees(Money.ZERO);
        pt.setShares(new Money(xint.getUnits()).abs());
        pt.setSymbol(tickerFor(xint.getSecurityId().getUniqueId()));
        pt.setSymbolName(nameFor(xint.getSecurityId().getUniqueId()));
        // For an option, the absolute units are multiplied by the shares per contract from the
        // security list, so 3 contracts at 100 give 300 shares.
        if (optionInfos.get(xint.getSecurityId().getUniqueId()) != null) {

            OptionSecurityInfo info =
                optionInfos.get(xint.getSecurityId().getUniqueId());
            pt.setShares(pt.getShares().multiply(new Money(info.getSharesPerContact()
                .intValue())));
        }
    }

    /**
     * Apply Expense
     */
    protected void applyExpense(BaseInvestmentTransaction it,
                                PortfolioTransaction pt) {

        // Handles two types. Investment expenses carry a security symbol; margin interest does
        // not. Both book the absolute total as total and amount, with no commission or fees.
        if (it.getTransactionType() == TransactionType.INVESTMENT_EXPENSE) {

            InvestmentExpenseTransaction ixet =
                (InvestmentExpenseTransaction) it;

            log.debug("    {},{},{}",
                tickerFor(ixet.getSecurityId().getUniqueId()),
                ixet.getTotal(),
                ixet.getCurrencyCode());

            applyTransactionCurrency(pt, ofxCurrency(ixet.getCurrencyCode()));
            pt.setAffectsCash(true);
            pt.setCommission(Money.ZERO);
            pt.setFees(Money.ZERO);
            pt.setTotal(new Money(ixet.getTotal()).abs());
            pt.setAmount(pt.getTotal());
            pt.setSymbol(tickerFor(ixet.getSecurityId().getUniqueId()));
            pt.setSymbolName(nameFor(ixet.getSecurityId().getUniqueId()));

        } else {

            MarginInterestTransaction mint =
                (MarginInterestTransaction) it;

            applyTransactionCurrency(pt, ofxCurrency(mint.getCurrencyCode()));
            pt.setAffectsCash(true);
            pt.setCommission(Money.ZERO);
            pt.setFees(Money.ZERO);
            pt.setTotal(new Money(mint.getTotal()).abs());
            pt.setAmount(pt.getTotal());
        }
    }

    /**
     * Apply Income
     */
    protected void applyIncome(BaseInvestmentTransaction it,
                               PortfolioTransaction pt) {

        // The income type replaces the mapped action. Only dividends, capital gains and interest
        // with a resolvable ticker get a symbol; MISC gets none.
        IncomeTransaction inat = (IncomeTransaction) it;

        log.debug("    {},{},{},{}",
            inat.getIncomeTypeEnum(),
            inat.getTotal(),
            tickerFor(inat.getSecurityId().getUniqueId()),
            inat.getCurrencyCode());

        switch (inat.getIncomeTypeEnum()) {

            case DIVIDEND:

                pt.setAction(TransactionAction.DIVIDEND);
                pt.setSymbol(tickerFor(inat.getSecurityId().getUniqueId()));
                pt.setSymbolName(nameFor(inat.getSecurityId().getUniqueId()));
                break;

            case LONG_TERM_CAP_GAINS:
            case SHORT_TERM_CAP_GAINS:

                pt.setAction(TransactionAction.CAPGAIN);
                pt.setSymbol(tickerFor(inat.getSecurityId().getUniqueId()));
                pt.setSymbolName(nameFor(inat.getSecurityId().getUniqueId()));
                break;

            case INTEREST:

                pt.setAction(TransactionAction.INTEREST_IN);
                // tickerFor returns the id itself for unknown securities, so this test fails only
                // when that id is null.
                if (tickerFor(inat.getSecurityId().getUniqueId()) != null) {

                    pt.setSymbol(tickerFor(inat.getSecurityId().getUniqueId()));
                    pt.setSymbolName(nameFor(inat.getSecurityId().getUniqueId()));
                }
                break;

            case MISC:

                pt.setAction(TransactionAction.OTHER_IN);
                break;
        }

        applyTransactionCurrency(pt, ofxCurrency(inat.getCurrencyCode()));
        pt.setAffectsCash(true);
        pt.setCommission(Money.ZERO);
        // Withholding becomes the fees as an absolute value. The total keeps the sign the
        // statement gives.
        pt.setFees(new Money(inat.getWithholding()).abs());
        pt.setTotal(new Money(inat.getTotal()));
        pt.setAmount(pt.getTotal());
    }

    /**
     * Apply Reinvest Income
     */
    protected void applyReinvestIncome(BaseInvestmentTransaction it,
                                       PortfolioTransaction pt) {

        ReinvestIncomeTransaction rint = (ReinvestIncomeTransaction) it;

        log.debug("    {}({}[{}]),{},{},{},{},{}",
            tickerFor(rint.getSecurityId().getUniqueId()),
            rint.getSecurityId().getUniqueId(),
            rint.getSecurityId().getUniqueIdType(),
            rint.getCommission(),
            rint.getFees(),
            rint.getUnits(),
            rint.getUnitPrice(),
            rint.getTotal());

        // A missing type is read as MISC, so the memo keywords below decide the action.
        IncomeType incType = rint.getIncomeTypeEnum();
        if (incType == null) {
            incType = IncomeType.MISC;
        }
        switch (incType) {
            case DIVIDEND:
                pt.setAction(TransactionAction.DIVIDEND_REINVEST);
                break;

            case LONG_TERM_CAP_GAINS:
            case SHORT_TERM_CAP_GAINS:
                pt.setAction(TransactionAction.CAPGAIN_REINVEST);
                break;

            case INTEREST:
                pt.setAction(TransactionAction.INTEREST_IN_REINVEST);
                break;

            case MISC:
                // Keywords are checked in the order div, cap, interest, so "Capital gain dividend"
                // gives DIVIDEND_REINVEST. A memo with none of them also gives DIVIDEND_REINVEST;
                // only a null memo gives OTHER_IN.
                if (rint.getMemo() == null) {
                    pt.setAction(TransactionAction.OTHER_IN);
                } else if (rint.getMemo().toLowerCase().contains("div")) {
                    pt.setAction(TransactionAction.DIVIDEND_REINVEST);
                } else if (rint.getMemo().toLowerCase().contains("cap")) {
                    pt.setAction(TransactionAction.CAPGAIN_REINVEST);
                } else if (rint.getMemo().toLowerCase().contains("interest")) {
                    pt.setAction(TransactionAction.INTEREST_IN_REINVEST);
                } else {
                    pt.setAction(TransactionAction.DIVIDEND_REINVEST);
                }
                break;
        }

        pt.setSymbol(tickerFor(rint.getSecurityId().getUniqueId()));
        pt.setSymbolName(nameFor(rint.getSecurityId().getUniqueId()));
        applyTransactionCurrency(pt, ofxCurrency(rint.getCurrencyCode()));
        pt.setAffectsCash(true);
        pt.setCommission(new Money(rint.getCommission()).abs());
        pt.setFees(new Money(rint.getFees()).abs());
        pt.setTotal(new Money(rint.getTotal()).abs());
        pt.setShares(new Money(rint.getUnits()).abs());
        pt.setPrice(new Money(rint.getUnitPrice()));
        // computeAmount is called last so it sees every field set above.
        pt.setAmount(pt.computeAmount());
    }

    /**
     * Returns 10 when the whole ticker matches optionSymbolPattern, and the caller's per-contract
     * count otherwise. For example "ABC7X" with 100 gives 10, and "ABC" with 100 gives 100.
     */
    protected int resolveContractMultiplier(int baseMultiplier, String ticker) {
        if (optionSymbolPattern.matcher(ticker).matches()) {
            return 10;
        }
        return baseMultiplier;
    }

    /**
     * Apply Buy Trans
     */
    protected void applyBuy(BaseInvestmentTransaction it,
                            PortfolioTransaction pt) {

        // Picks BUY or COVER_SHORT. Stock and fund buys become COVER_SHORT for any buy type other
        // than BUY, option buys only for BUY_TO_CLOSE, and debt or other buys stay BUY.
        BaseBuyInvestmentTransaction bit = (BaseBuyInvestmentTransaction) it;

        log.debug("    {},{},{},{},{},{},{}",
            tickerFor(bit.getSecurityId().getUniqueId()),
            bit.getCommission(),
            bit.getFees(),
            bit.getUnits(),
            bit.getUnitPrice(),
            bit.getTotal());

        BuyType buytype = null;
        int optionsMultiplier = 1;

        switch (it.getTransactionType()) {

            case BUY_STOCK:
                buytype = ((BuyStockTransaction) bit).getBuyTypeEnum();
                break;

            case BUY_MUTUAL_FUND:
                buytype = ((BuyMutualFundTransaction) bit).getBuyTypeEnum();
                break;

            case BUY_OPTION:
                // The option details are added to any existing memo on a new line.
                String memo = "";
                if (pt.getMemo() != null && !pt.getMemo().isEmpty()) {
                    memo = pt.getMemo() + "\n";
                }
                BuyOptionTransaction bo = (BuyOptionTransaction) bit;
                pt.setMemo(memo + "OptionBuyType: " + bo.getOptionBuyType() +
                    "\nSharesPerContract: " + bo.getSharesPerContract());
                // Shares below become units times this multiplier, e.g. 2 contracts with 100
                // shares per contract and a ticker that does not match give 200.
                optionsMultiplier = resolveContractMultiplier(bo.getSharesPerContract().intValue(), tickerFor(bit.getSecurityId().getUniqueId()));
                switch (bo.getOptionBuyTypeEnum()) {

                    case BUY_TO_CLOSE:
                        buytype = BuyType.BUY_TO_COVER;
                        break;
                }
                break;
        }

        // A null buy type means none was given, which counts as a plain buy.
        if (buytype != null && buytype != BuyType.BUY) {
            pt.setAction(TransactionAction.COVER_SHORT);
        } else {
            pt.setAction(TransactionAction.BUY);
        }

        pt.setSymbol(tickerFor(bit.getSecurityId().getUniqueId()));
        pt.setSymbolName(nameFor(bit.getSecurityId().getUniqueId()));
        applyTransactionCurrency(pt, ofxCurrency(bit.getCurrencyCode()));
        pt.setAffectsCash(true);
        // Commission, fees, total and shares are stored as absolute values; only the price keeps
        // its sign.
        pt.setCommission(new Money(bit.getCommission()).abs());
        pt.setFees(new Money(bit.getFees()).abs());
        pt.setTotal(new Money(bit.getTotal()).abs());
        pt.setShares(new Money(bit.getUnits()).abs().times(optionsMultiplier));
        pt.setPrice(new Money(bit.getUnitPrice()));
        pt.setAmount(pt.computeAmount());
    }

    /**
     * Apply Sell Trans
     */
    protected void applySell(BaseInvestmentTransaction it,
                             PortfolioTransaction pt) {

        // Mirrors applyBuy. Stock and fund sell types other than SELL, and SELL_TO_OPEN options,
        // give SELL_SHORT; everything else gives SELL. Option units are scaled by
        // resolveContractMultiplier.
        BaseSellInvestmentTransaction sit =
            (BaseSellInvestmentTransaction) it;

        log.debug("    {},{},{},{},{},{}",
            tickerFor(sit.getSecurityId().getUniqueId()),
            sit.getCommission(),
            sit.getFees(),
            sit.getUnits(),
            sit.getUnitPrice(),
            sit.getTotal());

        SellType selltype = null;
        int optionsMultiplier = 1;

        switch (it.getTransactionType()) {

            case SELL_STOCK:
                selltype = ((SellStockTransaction) sit).getSellTypeEnum();
                break;

            case SELL_MUTUAL_FUND:
                selltype =
                    ((SellMutualFundTransaction) sit).getSellTypeEnum();
                break;

            case SELL_OPTION:
                String memo = "";
                if (pt.getMemo() != null && !pt.getMemo().isEmpty()) {
                    memo = pt.getMemo() + "\n";
                }
                SellOptionTransaction so = (SellOptionTransaction) sit;
                pt.setMemo(memo + "OptionSellType: " + so.getOptionSellType() +
                    "\nSharesPerContract: " + so.getSharesPerContact());
                optionsMultiplier = resolveContractMultiplier(so.getSharesPerContact().intValue(), tickerFor(sit.getSecurityId().getUniqueId()));
                switch (so.getOptionSellTypeEnum()) {
                    case SELL_TO_OPEN:
                        selltype = SellType.SELL_SHORT;
                        break;
                }
                break;
        }

        if (selltype != null && selltype != SellType.SELL) {
            pt.setAction(TransactionAction.SELL_SHORT);
        } else {
            pt.setAction(TransactionAction.SELL);
        }
        pt.setSymbol(tickerFor(sit.getSecurityId().getUniqueId()));
        pt.setSymbolName(nameFor(sit.getSecurityId().getUniqueId()));
        applyTransactionCurrency(pt, ofxCurrency(sit.getCurrencyCode()));
        pt.setAffectsCash(true);
        // Commission and fees keep the sign the statement gives, while shares and total are made
        // absolute.
        pt.setCommission(new Money(sit.getCommission()));
        pt.setFees(new Money(sit.getFees()));
        pt.setShares(new Money(sit.getUnits()).abs().times(optionsMultiplier));
        pt.setPrice(new Money(sit.getUnitPrice()));
        pt.setTotal(new Money(sit.getTotal()).abs());
        pt.setAmount(pt.computeAmount());
    }

    /**
     * Apply Close Option Trans
     */
    protected void applyCloseOption(BaseInvestmentTransaction it,
                                    PortfolioTransaction pt) {

        // Records the option close as a share movement with zero price, total, commission and
        // fees. The currency is fixed to USD, and the action stays the one TypeMapper set.
        CloseOptionTransaction coit = (CloseOptionTransaction) it;

        log.debug("    {}({}[{}]),{},{},{},{}",
            tickerFor(coit.getSecurityId().getUniqueId()),
            coit.getSecurityId().getUniqueId(),
            coit.getSecurityId().getUniqueIdType(),
            coit.getOptionAction(),
            coit.getUnits(),
            coit.getSharesPerContact(),
            coit.getGain());

        String ticker = tickerFor(coit.getSecurityId().getUniqueId());
        // 3 contracts at 100 per contract give 300 shares, or 30 when the ticker matches the
        // pattern.
        int optionsMultiplier = resolveContractMultiplier(coit.getSharesPerContact().intValue(), ticker);

        pt.setSymbol(ticker);
        pt.setSymbolName(nameFor(coit.getSecurityId().getUniqueId()));
        pt.setCurrency(Currency.USD);
        pt.setAffectsCash(true);
        pt.setCommission(Money.ZERO);
        pt.setFees(Money.ZERO);
        pt.setShares(new Money(coit.getUnits()).abs().times(optionsMultiplier));
        pt.setPrice(Money.ZERO);
        pt.setTotal(Money.ZERO);
        pt.setAmount(pt.computeAmount());

        // The option action, units, contract size and gain are kept only in the memo.
        String memo = "";
        if (pt.getMemo() != null && !pt.getMemo().isEmpty()) {
            memo = pt.getMemo() + "\n";
        }
        pt.setMemo(memo + "OptionAction: " + coit.getOptionAction() +
            "\nUnits: " + coit.getUnits() +
            "\nSharesPerContract: " + coit.getSharesPerContact() +
            "\nGain: " + coit.getGain());
    }

    /**
     * Sorting comes first so that recalculate works on the ledger in sorted order.
     */
    protected void finishPortfolio(Portfolio portfolio) {
        portfolio.getLedger().sortTransactions();
        portfolio.recalculate();
    }

    /**
     * Builds a new portfolio whose holdings follow from its ledger. reconcileHoldings returns the
     * transactions that rebuild the holdings and fills appended with the generated ones; the
     * builder turns those into positions. The original ledger and the appended entries are then
     * added, and name, description, currency, cash, flags and prices are copied from the original.
     */
    public Portfolio copyPortfolio(Portfolio original) {

        List<PortfolioTransaction> appended = new ArrayList<>();

        // May also mark the original inconsistent, with the affected symbols, when no lot is
        // larger than the shares its ledger builds.
        List<PortfolioTransaction> corrected = reconcileHoldings(original, appended);

        PortfolioBuilder pb = new PortfolioBuilder(original.emptyCopy());

        pb.addTransactions(corrected);

        Portfolio p = pb.build(new Date(), false);

        p.getLedger().addTransactions(original.getLedger().getTransactions());

        p.getLedger().addTransactions(appended);

        // Adjusted is true when reconciliation added opening transactions or a cash adjustment.
        p.setAdjusted(!appended.isEmpty());
        // Read after reconcileHoldings, which may have just set these flags on the original.
        p.setInconsistent(original.isInconsistent());
        p.setInconsistentSymbols(original.getInconsistentSymbols());
        p.setName(original.getName());
        p.setDescription(original.getDescription());
        p.setCurrency(original.getCurrency());
        p.setCashBalance(original.getCashBalance());

        // run through original securities
        // adjusting price
        copyBalances(original, p);

        return p;
    }

    /**
     * Puts a counter before the original name until the registry no longer has it. With "Main" and
     * "(1) Main" taken, the result is "(2) Main"; an unused name is left as is.
     */
    public void makeUniqueName(Portfolio portfolio) {

        String name = portfolio.getName();
        int number = 1;
        while (workspace.getPortfolioRegistry().containsName(portfolio.getName())) {
            portfolio.setName("(" + number + ") " + name);
            number++;
        }
    }

    /**
     * Falls back to the id itself, so securities missing from the list still get a symbol.
     */
    private String tickerFor(String securityId) {
        String ticker = tickerSymbols.get(securityId);
        if (ticker != null) {
            return ticker;
        }
        return securityId;
    }

    /**
     * The id also serves as the name when the list gave none.
     */
    private String nameFor(String securityId) {
        String name = securityNames.get(securityId);
        if (name != null) {
            return name;
        }
        return securityId;
    }

    /**
     * USD is used when the security list had no entry for the id.
     */
    private Currency currencyFor(String securityId) {
        Currency currency = currencies.get(securityId);
        if (currency != null) {
            return currency;
        }
        return Currency.USD;
    }

    /**
     * For each symbol of the source portfolio, the price of its first lot becomes the quote price
     * and the price of every target lot of that symbol. Symbols the target lacks are skipped.
     */
    private void copyBalances(Portfolio fromPortfolio, Portfolio tgtPortfolio) {

        for (String symbol : fromPortfolio.getSymbols()) {
            List<Position> targets = tgtPortfolio.getPositions(symbol);
            if (targets == null) {
                continue;
            }
            Position position = fromPortfolio.getPositions(symbol).get(0);
            for (Position p : targets) {
                p.getQuote().setPrice(position.getPrice());
                p.setPrice(position.getPrice());
            }
        }
    }

    /**
     * Works on a copy of the original. Symbols whose holdings already match what the ledger builds
     * keep their transactions. Other lots are reduced by the shares the ledger builds, remaining
     * gaps are evened out lot by lot, and opening transactions are generated for what is left.
     * Returns all transactions for the rebuilt portfolio; the generated ones and any cash
     * adjustment also go into appended.
     */
    private List<PortfolioTransaction> reconcileHoldings(Portfolio original, List<PortfolioTransaction> appended) {

        Portfolio portfolio = original.copy();
        // What the ledger alone implies as of now; each symbol is compared against it.
        Portfolio reconciled = portfolio.getLedger().build(new Date(), false);
        // Removes the matching symbols from the copy, so the loop below sees only symbols that
        // differ.
        List<PortfolioTransaction> transactions = collectStaleTransactions(portfolio, reconciled);
        for (Position rposition : reconciled.getAllPositions()) {
            List<Position> oposition = portfolio.getPositions(rposition.getSymbol());
            if (oposition == null)
                continue;
            // Example: the original holds one lot of 100 and the ledger builds 60. The lot drops
            // to 40, remaining reaches zero, and a transaction for the 60 is kept. If the ledger
            // built 150, no lot would be larger, the symbol would be flagged, and nothing would be
            // kept.
            Money remaining = rposition.getShares();
            List<Position> remove = new ArrayList<Position>();
            for (Position p : oposition) {
                if (remaining.isZero())
                    break;
                if (p.getShares().isZero()) {
                    continue;
                }
                // A lot no larger than what is still owed stays untouched and flags the original.
                // Only a strictly larger lot takes up the shares.
                if (remaining.isAtLeast(p.getShares())) {
                    original.setInconsistent(true);
                    if (original.getInconsistentSymbols() == null) {
                        original.setInconsistentSymbols(new ArrayList<String>());
                    }
                    original.getInconsistentSymbols().add(p.getSymbol());
                    continue;
                }
                p.setShares(p.getShares().minus(remaining));
                remaining = Money.ZERO;
            }
            if (remaining.isZero()) {
                // The ledger's transaction for the reconciled position is both returned and added
                // to the copy's ledger. A share difference is only logged.
                PortfolioTransaction pt = portfolio.getLedger().createTransaction(rposition, false);
                if (pt.getShares().differsFrom(rposition.getShares())) {
                    log.debug("Removed:{}", pt);
                    log.debug("    For:{}", rposition);
                }
                transactions.add(pt);
                portfolio.getLedger().addTransaction(pt);
            }
            for (Position p : remove) {
                portfolio.removePosition(p);
            }
        }

        PortfolioBuilder pbp = new PortfolioBuilder(portfolio.emptyCopy());
        pbp.addTransactions(transactions);
        // The holdings implied by the kept transactions, compared symbol by symbol below.
        Portfolio pp = pbp.build(new Date(), false);

        List<Position> leftover = new ArrayList<>();

        for (String symbol : portfolio.getSymbols()) {
            List<Position> portfolioShares = portfolio.getPositions(symbol);
            List<Position> portfolioPShares = pp.getPositions(symbol);
            List<Position> originalShares = original.getPositions(symbol);

            Money portfolioTotal = totalShares(portfolioShares);
            Money pTotal = totalShares(portfolioPShares);

            Money originalTotal = totalShares(originalShares);
            // What the original holds beyond the kept transactions, compared with the lots left in
            // the copy. In the 100 and 60 example, 100 minus 60 equals the 40 left, so nothing
            // changes.
            originalTotal = originalTotal.minus(pTotal);

            if (originalTotal.isEqualTo(portfolioTotal)) {
                log.debug("{} : diffShares = leftoverShares : {} = {}",
                    symbol, originalTotal, portfolioTotal);
            } else if (originalTotal.isLessThan(portfolioTotal)) {
                log.debug("{} : diffShares < leftoverShares : {} < {}",
                    symbol, originalTotal, portfolioTotal);
                // The copy holds too much, so the excess is taken from its lots in order, and
                // emptied lots are collected in leftover.
                Money diffAmt = originalTotal.minus(portfolioTotal);

                diffAmt = diffAmt.abs();
                consumeLots(diffAmt, portfolioShares, leftover);
            } else {
                log.debug("{} : diffShares > leftoverShares : {} > {}",
                    symbol, originalTotal, portfolioTotal);
                // The copy holds too little, so the shortfall is added to its first lot.
                Money diffAmt = originalTotal.minus(portfolioTotal);
                reduceLot(diffAmt, symbol, portfolio);
            }

        }

        // Emptied lots are removed after the symbol loop rather than during it.
        for (Position lot : leftover) {

            portfolio.removePosition(lot);
        }

        PortfolioBuilder pb = new PortfolioBuilder(portfolio);
        // Generates transactions for the lots still in the copy.
        pb.generateTransactions();

        // Generated opening transactions are dated one day apart, the last on the day before the
        // first ledger transaction, so they sort ahead of the real history. With an empty ledger,
        // the start is DateUtil.fromToday(1).
        Date d = DateUtil.fromToday(1);
        if (original.getLedger().getTransactions().size() > 0) {
            // With three generated transactions and a first ledger date D, they get D-3, D-2 and
            // D-1, and d ends at D for the cash adjustment. With none, d is D-1.
            d = DateUtil.addDays(original.getLedger().getTransactions().get(0).getDate(),
                -Math.max(1, pb.getTransactions().size()));
        }

        for (PortfolioTransaction pt : pb.getTransactions()) {
            pt.setDate(d);
            d = DateUtil.advance(d, 1);
            // Generated transactions for flagged symbols get a memo prefix naming the symbol.
            if (original.isInconsistent()) {

                if (original.getInconsistentSymbols().contains(pt.getSymbol())) {
                    String memo = pt.getMemo();
                    pt.setMemo("Inconsistency: " + pt.getSymbol()
                        + " has inconsistent transactions.\n" + memo);
                }
            }
        }

        // The difference between the cash the original reports and the cash the ledger builds is
        // booked as one adjustment dated d.
        Money amtToReconcile = original.getCashBalance().minus(reconciled.getCashBalance());
        if (amtToReconcile.isNonZero()) {
            appended.add(PortfolioBuilder.createCashAdjustment(workspace, amtToReconcile, d, portfolio));
        }
        // The cash adjustment is in appended but not in the returned list, so it reaches the
        // ledger without being passed to the builder.
        appended.addAll(pb.getTransactions());
        transactions.addAll(pb.getTransactions());
        return transactions;
    }

    /**
     * For each symbol whose lot total equals the reconciled total, gathers its ledger transactions
     * and removes its lots from the given portfolio, which is changed in place. A zero-share
     * symbol that the reconciled portfolio lacks also matches.
     */
    private List<PortfolioTransaction> collectStaleTransactions(Portfolio original, Portfolio reconciled) {

        List<PortfolioTransaction> transactions = new ArrayList<PortfolioTransaction>();
        List<Position> remove = new ArrayList<Position>();
        for (String symbol : original.getSymbols()) {
            List<Position> sourcePositions = original.getPositions(symbol);
            List<Position> targetPositions = reconciled.getPositions(symbol);
            if (totalShares(sourcePositions).isEqualTo(totalShares(targetPositions))) {
                List<PortfolioTransaction> positionTransactions = original.getLedger().getTransactionsFor(symbol);
                if (positionTransactions != null) {
                    transactions.addAll(positionTransactions);
                }
                if (sourcePositions != null) {
                    remove.addAll(sourcePositions);
                }
            }
        }

        // Removal waits until the loop over symbols has finished.
        for (Position position : remove) {

            original.removePosition(position);
        }

        return transactions;
    }

    /**
     * Adds diffAmt to the first lot, so a first lot of 40 with a shortfall of 10 becomes 50. A
     * symbol with no lots is left alone.
     */
    private void reduceLot(Money diffAmt, String symbol, Portfolio portfolio) {

        List<Position> portfolioShares = portfolio.getPositions(symbol);

        if (portfolioShares != null && portfolioShares.size() > 0) {

            portfolioShares.get(0)
                .setShares(portfolioShares.get(0).getShares()
                    .plus(diffAmt));
        }
    }

    /**
     * Takes diffAmt from the lots in order. With 50 to take from lots of 30 and 40, the first is
     * zeroed and listed in leftover, and the second drops to 20. Zero lots are skipped.
     */
    private void consumeLots(Money diffAmt, List<Position> lots,
                             List<Position> leftover) {

        for (Position p : lots) {

            if (diffAmt.isZero())
                break;

            if (p.getShares().isZero()) {
                continue;
            } else if (diffAmt.isAtLeast(p.getShares())) {
                diffAmt = diffAmt.minus(p.getShares());
                p.setShares(Money.ZERO);
                leftover.add(p);
            } else {
                p.setShares(p.getShares().minus(diffAmt));
                diffAmt = Money.ZERO;
            }
        }
    }

    /**
     * A null list totals zero, so a missing symbol compares as holding nothing.
     */
    private Money totalShares(List<Position> positions) {
        Money total = Money.ZERO;
        if (positions != null) {
            for (Position p : positions) {
                total = total.plus(p.getShares());
            }
        }
        return total;
    }

    /**
     * Requires an investment message set holding a statement response with a message, and throws
     * OFXException at the first missing level. The security list sits in its own message set, so
     * it is copied onto the response here; without it, loadSecurities finds no list.
     */
    InvestmentStatementResponse extractStatement(ResponseEnvelope envelope) throws OFXException {

        InvestmentStatementResponseMessageSet imsg = (InvestmentStatementResponseMessageSet) envelope
            .getMessageSet(MessageSetType.investment);
        if (imsg == null) {
            throw new OFXException("No investment response message set.");
        }

        InvestmentStatementResponseTransaction is =
            imsg.getStatementResponse();
        if (is == null) {
            throw new OFXException("No investment statement response transaction.");
        }

        InvestmentStatementResponse response = is.getMessage();
        if (response == null) {
            throw new OFXException("No investment statement in the transaction.");
        }

        SecurityListResponseMessageSet slm = (SecurityListResponseMessageSet) envelope
            .getMessageSet(MessageSetType.investment_security);
        if (slm != null) {
            response.setSecurityList(slm.getSecurityList());
        }

        return response;
    }

    /**
     * Keeps the wall-clock fields down to milliseconds but moves them into AppSettings.TIME_ZONE,
     * so the instant changes: 10:00 in one zone becomes 10:00 in the app zone.
     */
    DateTime toAppZone(DateTime source) {

        return reinterpretInZone(source, AppSettings.TIME_ZONE);
    }

    private DateTime reinterpretInZone(DateTime value, DateTimeZone target) {
        DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS");
        // The pattern has no zone, so printing uses the value's own zone, and withZone reads the
        // same fields back in the target zone.
        String wallTime = fmt.print(value);
        return fmt.withZone(target).parseDateTime(wallTime);
    }

    /**
     * The position currency comes from the source code, or from the portfolio when the source is
     * null. The exchange rate is the source's, or 1.
     */
    private void applyPositionCurrency(Position position,
                                       net.sf.ofx4j.domain.data.common.Currency source) {

        position.setCurrency(convertCurrency(source, position.getPortfolio().getCurrency()));
        position.setExchangeRate(exchangeRateMoney(source, Money.ONE));
    }

    /**
     * The currency is replaced only when the source resolves to one; otherwise the portfolio
     * currency set in loadTransactions stays. The rate is always set, and is 1 for a null source.
     */
    private void applyTransactionCurrency(PortfolioTransaction transaction,
                                          net.sf.ofx4j.domain.data.common.Currency source) {

        Currency amountCurrency = convertCurrency(source, null);
        if (amountCurrency != null) {
            transaction.setCurrency(amountCurrency);
        }
        transaction.setExchangeRate(exchangeRateMoney(source, Money.ONE));
    }

    /**
     * Only a null source returns fallback. For a non-null source the result is what
     * valueOfCurrency gives for its code with null as the default.
     */
    private Currency convertCurrency(net.sf.ofx4j.domain.data.common.Currency source,
                                     Currency fallback) {

        if (source != null) {
            return Currency.valueOfCurrency(source.getCode(), null);
        }
        return fallback;
    }

    /**
     * ofx4j 1.6 gives a plain currency code with no rate: the rate is taken as 1.
     */
    private static net.sf.ofx4j.domain.data.common.Currency ofxCurrency(String code) {
        // A null code gives a null currency, which the convert and rate helpers treat as absent.
        if (code == null) {
            return null;
        }
        net.sf.ofx4j.domain.data.common.Currency currency = new net.sf.ofx4j.domain.data.common.Currency();
        currency.setCode(code);
        currency.setExchangeRate(1f);
        return currency;
    }

    /**
     * Wraps the source's exchange rate as Money, or returns fallback for a null source.
     */
    private Money exchangeRateMoney(net.sf.ofx4j.domain.data.common.Currency source,
                                    Money fallback) {

        if (source != null) {
            return new Money(source.getExchangeRate());
        }
        return fallback;
    }
}
