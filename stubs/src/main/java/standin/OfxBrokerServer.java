// Stand-in for a broker's OFX server, which can't be had here. It answers OFX v1 over HTTP on a
// port of this machine, from a statement file (the broker's books) and one user's credentials:
// signon, profile, account information and investment statement requests. Each answer is made from
// the request and the books; ofx4j 1.6 reads the requests and writes the answers.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import net.sf.ofx4j.domain.data.ApplicationSecurity;
import net.sf.ofx4j.domain.data.MessageSetType;
import net.sf.ofx4j.domain.data.RequestEnvelope;
import net.sf.ofx4j.domain.data.RequestMessageSet;
import net.sf.ofx4j.domain.data.ResponseEnvelope;
import net.sf.ofx4j.domain.data.ResponseMessageSet;
import net.sf.ofx4j.domain.data.banking.BankAccountInfo;
import net.sf.ofx4j.domain.data.banking.BankStatementResponseTransaction;
import net.sf.ofx4j.domain.data.banking.BankingResponseMessageSet;
import net.sf.ofx4j.domain.data.common.AccountStatus;
import net.sf.ofx4j.domain.data.common.Status;
import net.sf.ofx4j.domain.data.common.StatementRange;
import net.sf.ofx4j.domain.data.investment.accounts.InvestmentAccountDetails;
import net.sf.ofx4j.domain.data.investment.accounts.InvestmentAccountInfo;
import net.sf.ofx4j.domain.data.investment.statements.InvestmentStatementRequestMessageSet;
import net.sf.ofx4j.domain.data.investment.statements.InvestmentStatementRequestTransaction;
import net.sf.ofx4j.domain.data.investment.statements.InvestmentStatementResponse;
import net.sf.ofx4j.domain.data.investment.statements.InvestmentStatementResponseMessageSet;
import net.sf.ofx4j.domain.data.investment.statements.InvestmentStatementResponseTransaction;
import net.sf.ofx4j.domain.data.investment.transactions.BaseInvestmentTransaction;
import net.sf.ofx4j.domain.data.investment.transactions.InvestmentBankTransaction;
import net.sf.ofx4j.domain.data.investment.transactions.InvestmentTransactionList;
import net.sf.ofx4j.domain.data.profile.CharacterType;
import net.sf.ofx4j.domain.data.profile.CoreMessageSetInfo;
import net.sf.ofx4j.domain.data.profile.MessageSetInfoList;
import net.sf.ofx4j.domain.data.profile.ProfileRequestMessageSet;
import net.sf.ofx4j.domain.data.profile.ProfileResponse;
import net.sf.ofx4j.domain.data.profile.ProfileResponseMessageSet;
import net.sf.ofx4j.domain.data.profile.ProfileResponseTransaction;
import net.sf.ofx4j.domain.data.profile.SignonInfo;
import net.sf.ofx4j.domain.data.profile.SignonInfoList;
import net.sf.ofx4j.domain.data.profile.SynchronizationCapability;
import net.sf.ofx4j.domain.data.profile.info.InvestmentMessageSetInfo;
import net.sf.ofx4j.domain.data.profile.info.InvestmentV1MessageSetInfo;
import net.sf.ofx4j.domain.data.profile.info.SignOnMessageSetInfo;
import net.sf.ofx4j.domain.data.profile.info.SignOnV1MessageSetInfo;
import net.sf.ofx4j.domain.data.signon.SignonRequest;
import net.sf.ofx4j.domain.data.signon.SignonRequestMessageSet;
import net.sf.ofx4j.domain.data.signon.SignonResponse;
import net.sf.ofx4j.domain.data.signon.SignonResponseMessageSet;
import net.sf.ofx4j.domain.data.signup.AccountInfoResponse;
import net.sf.ofx4j.domain.data.signup.AccountInfoResponseTransaction;
import net.sf.ofx4j.domain.data.signup.AccountProfile;
import net.sf.ofx4j.domain.data.signup.SignupRequestMessageSet;
import net.sf.ofx4j.domain.data.signup.SignupResponseMessageSet;
import net.sf.ofx4j.io.AggregateMarshaller;
import net.sf.ofx4j.io.AggregateUnmarshaller;
import net.sf.ofx4j.io.OFXParseException;
import net.sf.ofx4j.io.v1.OFXV1Writer;

public class OfxBrokerServer {
    static final String PATH = "/ofx";

    private final ResponseEnvelope books;
    private final String username;
    private final String password;
    private final HttpServer http;

    public OfxBrokerServer(int port, File statementFile, String username, String password)
        throws IOException, OFXParseException {
        try (InputStream in = new FileInputStream(statementFile)) {
            books = new AggregateUnmarshaller<>(ResponseEnvelope.class).unmarshal(in);
        }
        this.username = username;
        this.password = password;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    /**
     * OfxBrokerServer PORT STATEMENT-FILE USERNAME PASSWORD; port 0 picks a free one.
     */
    public static void main(String[] args) throws Exception {
        OfxBrokerServer server = new OfxBrokerServer(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]);
        server.start();
        System.out.println("Stand-in OFX server at " + server.getUrl());
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public URL getUrl() throws IOException {
        return new URL("http", http.getAddress().getHostName(), http.getAddress().getPort(), PATH);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!PATH.equals(exchange.getRequestURI().getPath())) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            RequestEnvelope request;
            try {
                request = new AggregateUnmarshaller<>(RequestEnvelope.class).unmarshal(exchange.getRequestBody());
            } catch (OFXParseException e) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + PATH;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            OFXV1Writer writer = new OFXV1Writer(out);
            new AggregateMarshaller().marshal(answer(request, url), writer);
            writer.close();
            exchange.getResponseHeaders().set("Content-Type", "application/x-ofx");
            exchange.sendResponseHeaders(200, out.size());
            exchange.getResponseBody().write(out.toByteArray());
        }
    }

    /**
     * The signon answer, then, once signed on, one answer per request message set. The profile may
     * be asked for anonymously.
     */
    ResponseEnvelope answer(RequestEnvelope request, String url) {
        SignonRequest signon = null;
        boolean profileOnly = true;
        for (RequestMessageSet set : request.getMessageSets()) {
            if (set instanceof SignonRequestMessageSet) {
                signon = ((SignonRequestMessageSet) set).getSignonRequest();
            } else if (!(set instanceof ProfileRequestMessageSet)) {
                profileOnly = false;
            }
        }
        boolean signedOn = username.equals(signon.getUserId()) && password.equals(signon.getPassword()) ||
            profileOnly && SignonRequest.ANONYMOUS_USER.equals(signon.getUserId()) &&
                SignonRequest.ANONYMOUS_USER.equals(signon.getPassword());

        ResponseEnvelope response = new ResponseEnvelope();
        response.setUID(request.getUID());
        response.setSecurity(ApplicationSecurity.NONE);
        response.setMessageSets(new TreeSet<>());
        SignonResponse signonResponse = new SignonResponse();
        signonResponse.setStatus(status(signedOn ? Status.KnownCode.SUCCESS : Status.KnownCode.SIGNON_INVALID));
        signonResponse.setTimestamp(new Date());
        signonResponse.setLanguage(signon.getLanguage());
        signonResponse.setFinancialInstitution(signon.getFinancialInstitution());
        SignonResponseMessageSet signonSet = new SignonResponseMessageSet();
        signonSet.setSignonResponse(signonResponse);
        response.getMessageSets().add(signonSet);
        if (!signedOn) {
            return response;
        }
        for (RequestMessageSet set : request.getMessageSets()) {
            if (set instanceof ProfileRequestMessageSet) {
                response.getMessageSets().add(profile(((ProfileRequestMessageSet) set).getProfileRequest().getUID(), url));
            } else if (set instanceof SignupRequestMessageSet) {
                response.getMessageSets().add(accounts(((SignupRequestMessageSet) set).getAccountInfoRequest().getUID()));
            } else if (set instanceof InvestmentStatementRequestMessageSet) {
                InvestmentStatementRequestTransaction transaction =
                    ((InvestmentStatementRequestMessageSet) set).getStatementRequest();
                InvestmentStatementResponseMessageSet statementSet = new InvestmentStatementResponseMessageSet();
                statementSet.setStatementResponse(statement(transaction));
                response.getMessageSets().add(statementSet);
                if (Status.KnownCode.SUCCESS.equals(statementSet.getStatementResponse().getStatus().getCode())) {
                    response.getMessageSets().add(books.getMessageSet(MessageSetType.investment_security));
                }
            }
        }
        return response;
    }

    private static Status status(Status.KnownCode code) {
        Status status = new Status();
        status.setCode(code);
        return status;
    }

    private ResponseMessageSet profile(String uid, String url) {
        SignOnV1MessageSetInfo signonInfo = new SignOnV1MessageSetInfo();
        signonInfo.setCore(core(url));
        SignOnMessageSetInfo signonSet = new SignOnMessageSetInfo();
        signonSet.setVersion1Info(signonInfo);
        InvestmentV1MessageSetInfo investmentInfo = new InvestmentV1MessageSetInfo();
        investmentInfo.setCore(core(url));
        investmentInfo.setSupportsStatementsDownload(true);
        investmentInfo.setSupportsOpenOrdersDownload(false);
        investmentInfo.setSupportsPositionsDownload(true);
        investmentInfo.setSupportsBalanceDownload(true);
        investmentInfo.setSupportsEmail(false);
        InvestmentMessageSetInfo investmentSet = new InvestmentMessageSetInfo();
        investmentSet.setVersion1Info(investmentInfo);
        MessageSetInfoList sets = new MessageSetInfoList();
        sets.setInformationList(Arrays.asList(signonSet, investmentSet));

        SignonInfo realm = new SignonInfo();
        realm.setRealm("default");
        realm.setMinPasswordCharacters(1);
        realm.setMaxPasswordCharacters(32);
        realm.setPasswordCharacterType(CharacterType.ALPHAORNUMERIC);
        realm.setPasswordCaseSensitive(true);
        realm.setPasswordSpecialCharsAllowed(true);
        realm.setPasswordSpacesAllowed(false);
        realm.setChangePasswordSupported(false);
        realm.setChangePasswordFirstRequired(false);
        SignonInfoList realms = new SignonInfoList();
        realms.setInfoList(Arrays.asList(realm));

        ProfileResponse profile = new ProfileResponse();
        profile.setMessageSetList(sets);
        profile.setSignonInfoList(realms);
        profile.setTimestamp(new Date());
        profile.setFinancialInstitutionName(books.getSignonResponse().getFinancialInstitution().getOrganization());
        // The books hold no address; the format requires one.
        profile.setAddress1("-");
        profile.setCity("-");
        profile.setState("-");
        profile.setZip("-");
        profile.setCountry("USA");
        ProfileResponseTransaction transaction = new ProfileResponseTransaction();
        transaction.setUID(uid);
        transaction.setStatus(status(Status.KnownCode.SUCCESS));
        transaction.setMessage(profile);
        ProfileResponseMessageSet set = new ProfileResponseMessageSet();
        set.setProfileResponse(transaction);
        return set;
    }

    private static CoreMessageSetInfo core(String url) {
        CoreMessageSetInfo core = new CoreMessageSetInfo();
        core.setVersion("1");
        core.setUrl(url);
        core.setSecurity(ApplicationSecurity.NONE);
        core.setSslRequired(false);
        core.setRealm("default");
        core.setLanguage("ENG");
        core.setSyncCapability(SynchronizationCapability.LITE);
        core.setFileBasedErrorRecoverySupport(false);
        return core;
    }

    /**
     * One entry per statement in the books: each investment account, active, and each bank account.
     */
    private ResponseMessageSet accounts(String uid) {
        List<AccountProfile> accounts = new ArrayList<>();
        for (InvestmentStatementResponseTransaction statement : investmentStatements()) {
            InvestmentAccountInfo info = new InvestmentAccountInfo();
            info.setInvestmentAccount(statement.getMessage().getAccount());
            // Every investment account is reported with the same fixed account types and as
            // active, whatever the books hold. A broker's real OFX server reports each account's
            // own.
            info.setUnitedStatesAccountType("NORMAL");
            info.setInvestmentAccountType("INDIVIDUAL");
            info.setSupportsChecking(false);
            info.setActivationStatus("ACTIVE");
            AccountProfile account = new AccountProfile();
            account.setInvestmentSpecifics(info);
            accounts.add(account);
        }
        BankingResponseMessageSet banking = (BankingResponseMessageSet) books.getMessageSet(MessageSetType.banking);
        if (banking != null) {
            for (BankStatementResponseTransaction statement : banking.getStatementResponses()) {
                BankAccountInfo info = new BankAccountInfo();
                info.setBankAccount(statement.getMessage().getAccount());
                info.setSupportsTransactionDetailOperations(true);
                info.setSupportsTransferFromOtherAccountOperations(false);
                info.setSupportsTransferToOtherAccountOperations(false);
                info.setStatus(AccountStatus.ACTIVE);
                AccountProfile account = new AccountProfile();
                account.setBankSpecifics(info);
                accounts.add(account);
            }
        }
        AccountInfoResponse info = new AccountInfoResponse();
        info.setLastUpdated(new Date());
        info.setAccounts(accounts);
        AccountInfoResponseTransaction transaction = new AccountInfoResponseTransaction();
        transaction.setUID(uid);
        transaction.setStatus(status(Status.KnownCode.SUCCESS));
        transaction.setMessage(info);
        SignupResponseMessageSet set = new SignupResponseMessageSet();
        set.setAccountInfoResponse(transaction);
        return set;
    }

    private List<InvestmentStatementResponseTransaction> investmentStatements() {
        return ((InvestmentStatementResponseMessageSet) books.getMessageSet(MessageSetType.investment))
            .getStatementResponses();
    }

    /**
     * The requested account's statement with only the transactions dated inside the requested
     * range (no end: up to now); an unknown account gets an error status and an empty statement.
     */
    private InvestmentStatementResponseTransaction statement(InvestmentStatementRequestTransaction request) {
        InvestmentAccountDetails account = request.getMessage().getAccount();
        StatementRange range = request.getMessage().getStatementRange();
        Date start = range.getStart();
        Date end = range.getEnd() != null ? range.getEnd() : new Date();
        InvestmentStatementResponse answer = new InvestmentStatementResponse();
        answer.setAccount(account);
        answer.setDateOfStatement(new Date());
        InvestmentStatementResponseTransaction transaction = new InvestmentStatementResponseTransaction();
        transaction.setUID(request.getUID());
        transaction.setStatus(status(Status.KnownCode.ACCOUNT_NOT_FOUND));
        transaction.setMessage(answer);
        for (InvestmentStatementResponseTransaction held : investmentStatements()) {
            InvestmentStatementResponse kept = held.getMessage();
            if (!kept.getAccount().getAccountNumber().equals(account.getAccountNumber()) ||
                !kept.getAccount().getBrokerId().equals(account.getBrokerId())) {
                continue;
            }
            InvestmentTransactionList transactions = new InvestmentTransactionList();
            transactions.setStart(start);
            transactions.setEnd(end);
            transactions.setInvestmentTransactions(new ArrayList<>());
            transactions.setBankTransactions(new ArrayList<>());
            InvestmentTransactionList keptTransactions = kept.getInvestmentTransactionList();
            for (BaseInvestmentTransaction t : keptTransactions.getInvestmentTransactions()) {
                if (inside(t.getTradeDate(), start, end)) {
                    transactions.getInvestmentTransactions().add(t);
                }
            }
            for (InvestmentBankTransaction t : keptTransactions.getBankTransactions()) {
                if (inside(t.getTransaction().getDatePosted(), start, end)) {
                    transactions.getBankTransactions().add(t);
                }
            }
            answer.setDateOfStatement(kept.getDateOfStatement());
            answer.setCurrencyCode(kept.getCurrencyCode());
            answer.setInvestmentTransactionList(transactions);
            answer.setPositionList(kept.getPositionList());
            answer.setAccountBalance(kept.getAccountBalance());
            transaction.setStatus(status(Status.KnownCode.SUCCESS));
        }
        return transaction;
    }

    private static boolean inside(Date date, Date start, Date end) {
        return (start == null || !date.before(start)) && !date.after(end);
    }
}
