/* Stand-in for the Linphone SDK's SIP signalling, see README: one JAIN-SIP stack (UDP and TCP on port 5060)
 * that registers accounts and carries the calls' messages. Events are handled on the main looper. */
package org.linphone.core;

import gov.nist.javax.sip.SipStackExt;
import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;
import gov.nist.javax.sip.Utils;
import gov.nist.javax.sip.clientauthutils.AccountManager;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import gov.nist.javax.sip.clientauthutils.UserCredentials;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.sip.ClientTransaction;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

final class SipEngine implements SipListener, AccountManager {
    /**
     * Both transports listen on this fixed port, so two engines on one address cannot both bind,
     * while the SDK lets the port be set or picked at random.
     */
    static final int PORT = 5060;
    /**
     * Every REGISTER asks for these 3600 seconds, and no expiry from the account's parameters is
     * read here, unlike the SDK, which takes it from AccountParams.
     */
    private static final int EXPIRES = 3600;
    final Core core;
    final String ip;
    final AddressFactory addresses;
    final HeaderFactory headers;
    final MessageFactory messages;
    final AuthenticationHelper authHelper;
    private final SipStack stack;
    private final SipProvider udp;
    private final SipProvider tcp;
    /** The credentials each outgoing dialog answers challenges with, by Call-ID. */
    private final Map<String, AuthInfo> credentials = new ConcurrentHashMap<>();

    SipEngine(Core core, String ip) throws Exception {
        this.core = core;
        this.ip = ip;
        Properties properties = new Properties();
        properties.setProperty("javax.sip.STACK_NAME", "yqsipcallkit-" + System.identityHashCode(core));
        stack = new SipStackImpl(properties);
        addresses = new AddressFactoryImpl();
        headers = new HeaderFactoryImpl();
        messages = new MessageFactoryImpl();
        udp = stack.createSipProvider(stack.createListeningPoint(ip, PORT, "udp"));
        tcp = stack.createSipProvider(stack.createListeningPoint(ip, PORT, "tcp"));
        udp.addSipListener(this);
        tcp.addSipListener(this);
        authHelper = ((SipStackExt) stack).getAuthenticationHelper(this, headers);
        stack.start();
    }

    SipProvider provider(TransportType transport) {
        return transport == TransportType.Tcp ? tcp : udp;
    }

    static String tag() {
        return Integer.toHexString(new java.util.Random().nextInt() & 0x7fffffff);
    }

    String newCallId(TransportType transport) {
        return provider(transport).getNewCallId().getCallId();
    }

    Request request(String method, SipURI requestUri, javax.sip.address.Address from, String fromTag,
                    javax.sip.address.Address to, String callId, long cseq, TransportType transport) throws Exception {
        String name = transport.name().toLowerCase();
        Request request = messages.createRequest(requestUri, method, headers.createCallIdHeader(callId),
                headers.createCSeqHeader(cseq, method), headers.createFromHeader(from, fromTag),
                headers.createToHeader(to, null),
                new ArrayList<>(Collections.singletonList(headers.createViaHeader(ip, PORT, name, Utils.getInstance().generateBranchId()))),
                headers.createMaxForwardsHeader(70));
        stamp(request, ((SipURI) from.getURI()).getUser(), transport);
        return request;
    }

    /** Adds our Contact and User-Agent to a message we send. */
    void stamp(Message message, String user, TransportType transport) throws Exception {
        SipURI contact = addresses.createSipURI(user, ip);
        contact.setPort(PORT);
        contact.setTransportParam(transport.name().toLowerCase());
        message.setHeader(headers.createContactHeader(addresses.createAddress(contact)));
        message.setHeader(headers.createHeader("User-Agent", core.userAgent));
    }

    ClientTransaction send(Request request, TransportType transport, Object owner, AuthInfo auth) throws Exception {
        ClientTransaction transaction = provider(transport).getNewClientTransaction(request);
        transaction.setApplicationData(owner);
        if (auth != null) {
            credentials.put(callId(request), auth);
        }
        transaction.sendRequest();
        return transaction;
    }

    /** Answers a 401/407 once; false when the request already carried credentials or none match. */
    boolean retryWithCredentials(ResponseEvent event, TransportType transport, Object owner) throws Exception {
        Request sent = event.getClientTransaction().getRequest();
        if (sent.getHeader("Authorization") != null || sent.getHeader("Proxy-Authorization") != null
                || !credentials.containsKey(callId(sent))) {
            return false;
        }
        ClientTransaction retry = authHelper.handleChallenge(event.getResponse(), event.getClientTransaction(),
                provider(transport), 5);
        retry.setApplicationData(owner);
        if (owner instanceof Account) {
            ((Account) owner).cseq = ((CSeqHeader) retry.getRequest().getHeader(CSeqHeader.NAME)).getSeqNumber();
        }
        retry.sendRequest();
        return true;
    }

    static String callId(Message message) {
        return ((CallIdHeader) message.getHeader(CallIdHeader.NAME)).getCallId();
    }

    @Override
    public UserCredentials getCredentials(ClientTransaction transaction, String realm) {
        AuthInfo auth = credentials.get(callId(transaction.getRequest()));
        return new UserCredentials() {
            public String getUserName() {
                return auth.username;
            }

            public String getPassword() {
                return auth.password;
            }

            public String getSipDomain() {
                return realm;
            }
        };
    }

    /** Sends a REGISTER (expires 3600) or un-REGISTER (expires 0) for the account. */
    void register(Account account, boolean register) {
        AccountParams params = account.getParams();
        Address server = params.serverAddress;
        TransportType transport = server == null ? TransportType.Udp : server.getTransport();
        // TLS and DTLS accounts fail at once with "Unsupported transport", while the SDK can
        // register over TLS.
        if (server == null || (transport != TransportType.Udp && transport != TransportType.Tcp)) {
            core.setRegistrationState(account, RegistrationState.Failed, "Unsupported transport");
            return;
        }
        try {
            SipURI requestUri = addresses.createSipURI(null, server.uri().getHost());
            requestUri.setPort(server.uri().getPort());
            requestUri.setTransportParam(transport.name().toLowerCase());
            if (account.callId == null) {
                account.callId = newCallId(transport);
                account.authInfo = core.findAuthInfo(params.identityAddress);
            }
            javax.sip.address.Address identity = params.identityAddress.address;
            Request request = request(Request.REGISTER, requestUri, identity, tag(), identity, account.callId,
                    ++account.cseq, transport);
            request.setHeader(headers.createExpiresHeader(register ? EXPIRES : 0));
            core.setRegistrationState(account, RegistrationState.Progress,
                    register ? "Registration in progress" : "Unregistration in progress");
            send(request, transport, account, account.authInfo);
        } catch (Exception e) {
            core.setRegistrationState(account, RegistrationState.Failed, e.toString());
        }
    }

    private void onRegisterResponse(Account account, ResponseEvent event) throws Exception {
        Response response = event.getResponse();
        int status = response.getStatusCode();
        if (status < 200) {
            return;
        }
        if ((status == 401 || status == 407)
                && retryWithCredentials(event, account.getParams().serverAddress.getTransport(), account)) {
            return;
        }
        ExpiresHeader expires = event.getClientTransaction().getRequest().getExpires();
        if (status >= 300) {
            core.setRegistrationState(account, RegistrationState.Failed, response.getReasonPhrase());
        } else if (expires != null && expires.getExpires() == 0) {
            core.setRegistrationState(account, RegistrationState.Cleared, "Unregistration done");
        } else {
            core.setRegistrationState(account, RegistrationState.Ok, "Registration successful");
        }
    }

    @Override
    public void processRequest(RequestEvent event) {
        core.post(() -> {
            try {
                onRequest(event);
            } catch (Exception e) {
                Factory.log(LogLevel.Error, "cannot handle " + event.getRequest().getMethod() + ": " + e);
            }
        });
    }

    private void onRequest(RequestEvent event) throws Exception {
        Request request = event.getRequest();
        String method = request.getMethod();
        Factory.log(LogLevel.Message, "received " + method);
        if (Request.ACK.equals(method)) {
            return;
        }
        ServerTransaction transaction = event.getServerTransaction();
        if (transaction == null) {
            try {
                transaction = ((SipProvider) event.getSource()).getNewServerTransaction(request);
            } catch (javax.sip.TransactionAlreadyExistsException retransmission) {
                return;
            }
        }
        Call call = core.getCallByCallid(callId(request));
        TransportType transport = event.getSource() == tcp ? TransportType.Tcp : TransportType.Udp;
        if (Request.INVITE.equals(method)) {
            if (call == null) {
                core.addIncomingCall(new Call(core, request, transaction, transport));
            } else {
                call.onReInvite(request, transaction);
            }
            return;
        }
        // Every method other than INVITE, ACK, BYE and CANCEL, such as OPTIONS, INFO or MESSAGE,
        // gets a 200 with no further handling, while the SDK hands INFO and MESSAGE to its
        // listeners.
        respond(transaction, call == null && Request.BYE.equals(method) ? 481 : 200, null);
        if (call != null && Request.BYE.equals(method)) {
            call.onPeerHangup();
        } else if (call != null && Request.CANCEL.equals(method)) {
            call.onCancel();
        }
    }

    /** Sends a response to the transaction's request, with our tag and contact for dialogs. */
    Response respond(ServerTransaction transaction, int status, String toTag) throws Exception {
        Response response = messages.createResponse(status, transaction.getRequest());
        if (toTag != null) {
            ((ToHeader) response.getHeader(ToHeader.NAME)).setTag(toTag);
            String user = ((SipURI) transaction.getRequest().getRequestURI()).getUser();
            String via = ((ViaHeader) transaction.getRequest().getHeader(ViaHeader.NAME)).getTransport();
            stamp(response, user == null ? "anonymous" : user,
                    "tcp".equalsIgnoreCase(via) ? TransportType.Tcp : TransportType.Udp);
        }
        transaction.sendResponse(response);
        return response;
    }

    @Override
    public void processResponse(ResponseEvent event) {
        core.post(() -> {
            try {
                Object owner = event.getClientTransaction() == null ? null
                        : event.getClientTransaction().getApplicationData();
                if (owner instanceof Account) {
                    onRegisterResponse((Account) owner, event);
                } else if (owner instanceof Call) {
                    ((Call) owner).onResponse(event);
                }
            } catch (Exception e) {
                Factory.log(LogLevel.Error, "cannot handle response: " + e);
            }
        });
    }

    @Override
    public void processTimeout(TimeoutEvent event) {
        if (event.isServerTransaction()) {
            return;
        }
        Object owner = event.getClientTransaction().getApplicationData();
        String method = event.getClientTransaction().getRequest().getMethod();
        core.post(() -> {
            if (owner instanceof Account) {
                core.setRegistrationState((Account) owner, RegistrationState.Failed, "Request Timeout");
            } else if (owner instanceof Call && Request.INVITE.equals(method)) {
                ((Call) owner).onInviteTimeout();
            }
        });
    }

    @Override
    public void processIOException(IOExceptionEvent event) {
        Factory.log(LogLevel.Warning, "SIP I/O error towards " + event.getHost() + ":" + event.getPort());
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent event) {
    }
}
