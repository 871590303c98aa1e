/* Stand-in for the Linphone SDK's Call, see README: one SIP dialog through JAIN-SIP, with its SDP offer/answer,
 * states and RTP streams. */
package org.linphone.core;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Message;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class Call {
    public enum State {
        Idle, IncomingReceived, PushIncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging,
        OutgoingEarlyMedia, Connected, StreamsRunning, Pausing, Paused, Resuming, Referred, Error, End,
        PausedByRemote, UpdatedByRemote, IncomingEarlyMedia, Updating, Released, EarlyUpdatedByRemote, EarlyUpdating
    }

    public enum Dir { Outgoing, Incoming }

    private final Core core;
    private final SipEngine sip;
    private final Dir dir;
    final String callId;
    private final Address remoteAddress;
    private final TransportType transport;
    private final String localUser;
    private final String localTag = SipEngine.tag();
    private final List<CallListenerStub> listeners = new CopyOnWriteArrayList<>();
    private final CallLog callLog = new CallLog(this);
    private State state = State.Idle;
    private CallParams params;
    private final CallParams currentParams;
    private boolean cameraEnabled;
    private ErrorInfo errorInfo = new ErrorInfo(Reason.None, 0, "");
    private AudioDevice outputAudioDevice;
    private AudioDevice inputAudioDevice;
    private Dialog dialog;
    private ClientTransaction inviteTransaction;
    private ServerTransaction incomingInvite;
    private Sdp remoteSdp;
    private long sdpVersion = 1;
    private boolean videoLine;
    /** The audio direction of our last offer, until the peer's answer settles the current one. */
    private MediaDirection offeredAudioDirection = MediaDirection.SendRecv;
    private RtpStream audioStream;
    private RtpStream videoStream;

    /** An outgoing call: sends the INVITE with our offer. */
    Call(Core core, Address to, CallParams params) throws Exception {
        this.core = core;
        this.sip = core.engine;
        dir = Dir.Outgoing;
        remoteAddress = to;
        this.params = params.copy();
        currentParams = params.copy();
        cameraEnabled = params.videoEnabled;
        Account account = core.getDefaultAccount();
        Address server = account == null ? null : account.getParams().serverAddress;
        transport = server == null ? to.getTransport() : server.getTransport();
        callId = sip.newCallId(transport);
        javax.sip.address.Address from = account == null
                ? sip.addresses.createAddress(sip.addresses.createSipURI("anonymous", sip.ip))
                : account.getParams().identityAddress.address;
        localUser = ((SipURI) from.getURI()).getUser();
        Request invite = sip.request(Request.INVITE, (SipURI) to.uri().clone(), from, localTag, to.address, callId, 1,
                transport);
        if (server != null) {
            SipURI route = (SipURI) server.uri().clone();
            route.setLrParam();
            invite.addHeader(sip.headers.createRouteHeader(sip.addresses.createAddress(route)));
        }
        setOffer(invite, MediaDirection.SendRecv);
        outputAudioDevice = core.getDefaultOutputAudioDevice();
        inputAudioDevice = core.defaultInputAudioDevice;
        setState(State.OutgoingInit, "Starting outgoing call");
        inviteTransaction = sip.send(invite, transport, this, core.findAuthInfo(account == null ? null
                : account.getParams().identityAddress));
        dialog = inviteTransaction.getDialog();
        setState(State.OutgoingProgress, "Outgoing call in progress");
    }

    /** An incoming call: answers the INVITE with 180 Ringing. */
    Call(Core core, Request invite, ServerTransaction transaction, TransportType transport) throws Exception {
        this.core = core;
        this.sip = core.engine;
        dir = Dir.Incoming;
        this.transport = transport;
        callId = SipEngine.callId(invite);
        remoteAddress = new Address(((FromHeader) invite.getHeader(FromHeader.NAME)).getAddress());
        String user = ((SipURI) invite.getRequestURI()).getUser();
        localUser = user == null ? "anonymous" : user;
        incomingInvite = transaction;
        dialog = transaction.getDialog();
        remoteSdp = Sdp.read(body(invite));
        params = new CallParams();
        params.videoEnabled = remoteSdp.videoPort > 0 && core.videoActivationPolicy.automaticallyAccept;
        currentParams = params.copy();
        cameraEnabled = params.videoEnabled;
        outputAudioDevice = core.getDefaultOutputAudioDevice();
        inputAudioDevice = core.defaultInputAudioDevice;
        sip.respond(transaction, Response.RINGING, localTag);
    }

    public Core getCore() {
        return core;
    }

    public void addListener(CallListenerStub listener) {
        listeners.add(listener);
    }

    public void removeListener(CallListenerStub listener) {
        listeners.remove(listener);
    }

    public CallParams getCurrentParams() {
        return currentParams;
    }

    public CallParams getParams() {
        return params;
    }

    public boolean isCameraEnabled() {
        return cameraEnabled;
    }

    public void setCameraEnabled(boolean enabled) {
        cameraEnabled = enabled;
        applyMedia();
    }

    public CallLog getCallLog() {
        return callLog;
    }

    public Address getRemoteAddress() {
        return remoteAddress;
    }

    public Dir getDir() {
        return dir;
    }

    public ErrorInfo getErrorInfo() {
        return errorInfo;
    }

    public State getState() {
        return state;
    }

    public AudioDevice getOutputAudioDevice() {
        return outputAudioDevice;
    }

    /**
     * Only stores the device for the getter; in Linphone this also moves the call's playback to
     * that device.
     */
    public void setOutputAudioDevice(AudioDevice device) {
        outputAudioDevice = device;
    }

    public AudioDevice getInputAudioDevice() {
        return inputAudioDevice;
    }

    /**
     * Only stores the device; in Linphone this also switches the call's capture to that device.
     */
    public void setInputAudioDevice(AudioDevice device) {
        inputAudioDevice = device;
    }

    public String getAuthenticationToken() {
        // Always null in this stub; Linphone returns the short authentication string of a
        // ZRTP-encrypted call.
        return null;
    }

    /** Declines a ringing call (603), cancels an unanswered one, or hangs up with BYE. */
    public void terminate() {
        try {
            if (state == State.IncomingReceived) {
                sip.respond(incomingInvite, Response.DECLINE, localTag);
                errorInfo = new ErrorInfo(Reason.Declined, Response.DECLINE, "Decline");
            } else if (outgoingUnanswered()) {
                sip.send(inviteTransaction.createCancel(), transport, this, null);
            } else if (state != State.End && state != State.Released && state != State.Error) {
                sendInDialog(dialog.createRequest(Request.BYE));
            } else {
                return;
            }
        } catch (Exception e) {
            Factory.log(LogLevel.Error, "terminate failed: " + e);
        }
        end(State.End, "Call terminated");
    }

    public void accept() {
        acceptWithParams(params);
    }

    /** Answers the ringing call: 200 OK with our SDP answer. */
    public void acceptWithParams(CallParams callParams) {
        if (state != State.IncomingReceived) {
            return;
        }
        if (callParams != null) {
            params = callParams.copy();
        }
        try {
            answer(sip.messages.createResponse(Response.OK, incomingInvite.getRequest()));
            setState(State.Connected, "Connected");
            setState(State.StreamsRunning, "Streams running");
        } catch (Exception e) {
            Factory.log(LogLevel.Error, "accept failed: " + e);
        }
    }

    public void update(CallParams callParams) {
        if (callParams != null) {
            params = callParams.copy();
        }
        reInvite(MediaDirection.SendRecv, State.Updating);
    }

    public void pause() {
        reInvite(MediaDirection.SendOnly, State.Pausing);
    }

    public void resume() {
        reInvite(MediaDirection.SendRecv, State.Resuming);
    }

    public void sendDtmf(char dtmf) {
        // Always sent as a SIP INFO with an application/dtmf-relay body and a 250 ms duration,
        // whereas Linphone by default sends DTMF inside the RTP stream.
        sendInfo(null, "application", "dtmf-relay", ("Signal=" + dtmf + "\r\nDuration=250\r\n").getBytes(StandardCharsets.UTF_8));
    }

    /** INFO with the message's headers and its content's text, or the file's bytes when only a path is given. */
    public void sendInfoMessage(InfoMessage message) {
        Content content = message.content;
        byte[] body = null;
        try {
            if (content != null && content.text != null) {
                body = content.text.getBytes(StandardCharsets.UTF_8);
            } else if (content != null && content.filePath != null) {
                body = Files.readAllBytes(Paths.get(content.filePath));
            }
        } catch (IOException e) {
            Factory.log(LogLevel.Error, "cannot read " + content.filePath + ": " + e);
        }
        sendInfo(message.headers, content == null ? null : content.type, content == null ? null : content.subtype, body);
    }

    private void sendInfo(Map<String, String> extraHeaders, String type, String subtype, byte[] body) {
        try {
            Request info = dialog.createRequest(Request.INFO);
            if (extraHeaders != null) {
                for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
                    info.addHeader(sip.headers.createHeader(header.getKey(), header.getValue()));
                }
            }
            if (body != null) {
                info.setContent(body, sip.headers.createContentTypeHeader(type == null ? "application" : type,
                        subtype == null ? "octet-stream" : subtype));
            }
            sendInDialog(info);
        } catch (Exception e) {
            Factory.log(LogLevel.Error, "INFO failed: " + e);
        }
    }

    private void sendInDialog(Request request) throws Exception {
        sip.stamp(request, localUser, transport);
        ClientTransaction transaction = sip.provider(transport).getNewClientTransaction(request);
        transaction.setApplicationData(this);
        dialog.sendRequest(transaction);
    }

    private void reInvite(MediaDirection audioDirection, State pending) {
        try {
            Request invite = dialog.createRequest(Request.INVITE);
            setOffer(invite, audioDirection);
            sendInDialog(invite);
            setState(pending, pending.name());
        } catch (Exception e) {
            Factory.log(LogLevel.Error, "re-INVITE failed: " + e);
        }
    }

    private void setOffer(Message message, MediaDirection audioDirection) throws Exception {
        int videoPort = -1;
        if (params.videoEnabled) {
            videoPort = stream(StreamType.Video).port();
            videoLine = true;
        } else if (videoLine) {
            videoPort = 0;
        }
        offeredAudioDirection = audioDirection;
        setSdp(message, Sdp.write(sip.ip, sdpVersion++, stream(StreamType.Audio).port(), audioDirection, videoPort,
                params.videoDirection));
    }

    private void setSdp(Message message, String sdp) throws Exception {
        message.setContent(sdp, sip.headers.createContentTypeHeader("application", "sdp"));
    }

    private RtpStream stream(StreamType type) throws IOException {
        InetAddress local = InetAddress.getByName(sip.ip);
        if (type == StreamType.Audio) {
            if (audioStream == null) {
                audioStream = new RtpStream(this, type, local);
            }
            return audioStream;
        }
        if (videoStream == null) {
            videoStream = new RtpStream(this, type, local);
        }
        return videoStream;
    }

    /** Builds our answer to the peer's offer into response and sends it. */
    private void answer(Response response) throws Exception {
        boolean video = remoteSdp.videoPort > 0 && (params.videoEnabled || core.videoActivationPolicy.automaticallyAccept);
        MediaDirection wantedVideo = core.videoCaptureEnabled ? params.videoDirection : MediaDirection.RecvOnly;
        int videoPort = remoteSdp.videoPort < 0 ? -1 : video ? stream(StreamType.Video).port() : 0;
        MediaDirection audio = Sdp.combine(MediaDirection.SendRecv, remoteSdp.audioDirection);
        MediaDirection videoDirection = Sdp.combine(wantedVideo, remoteSdp.videoDirection);
        String sdp = Sdp.write(sip.ip, sdpVersion++, stream(StreamType.Audio).port(), audio, videoPort, videoDirection);
        ((ToHeader) response.getHeader(ToHeader.NAME)).setTag(localTag);
        sip.stamp(response, localUser, transport);
        setSdp(response, sdp);
        incomingInvite.sendResponse(response);
        negotiated(audio, video, videoDirection);
    }

    private void negotiated(MediaDirection audio, boolean video, MediaDirection videoDirection) {
        currentParams.audioDirection = audio;
        currentParams.videoEnabled = video;
        currentParams.videoDirection = videoDirection;
        currentParams.usedAudioPayloadType = remoteSdp.audioPayload;
        currentParams.usedVideoPayloadType = video ? remoteSdp.videoPayload : null;
        applyMedia();
    }

    /** Points the streams at the peer's SDP and sends where the agreed directions allow. */
    private void applyMedia() {
        if (remoteSdp == null || state == State.End || state == State.Released || state == State.Error) {
            return;
        }
        try {
            InetAddress peer = InetAddress.getByName(remoteSdp.address);
            stream(StreamType.Audio).sending = Sdp.sends(currentParams.audioDirection);
            audioStream.start(new InetSocketAddress(peer, remoteSdp.audioPort));
            if (currentParams.videoEnabled) {
                stream(StreamType.Video).definition = core.preferredVideoDefinition;
                videoStream.sending = Sdp.sends(currentParams.videoDirection) && cameraEnabled && core.videoCaptureEnabled;
                videoStream.start(new InetSocketAddress(peer, remoteSdp.videoPort));
            } else if (videoStream != null) {
                videoStream.sending = false;
            }
        } catch (IOException e) {
            Factory.log(LogLevel.Error, "media failed: " + e);
        }
    }

    void onStats(CallStats stats, float sentRate, float receivedRate, VideoDefinition sent, VideoDefinition received) {
        core.post(() -> {
            if (stats.type == StreamType.Video) {
                currentParams.sentFramerate = sentRate;
                currentParams.receivedFramerate = receivedRate;
                currentParams.sentVideoDefinition = currentParams.videoEnabled ? sent : null;
                currentParams.receivedVideoDefinition = currentParams.videoEnabled ? received : null;
            }
            for (CallListenerStub listener : listeners) {
                listener.onStatsUpdated(this, stats);
            }
        });
    }

    void setState(State newState, String message) {
        state = newState;
        core.onCallState(this, newState, message);
    }

    private void end(State endState, String message) {
        if (audioStream != null) {
            audioStream.stop();
        }
        if (videoStream != null) {
            videoStream.stop();
        }
        setState(endState, message);
        setState(State.Released, "Call released");
    }

    /** A response to one of our requests in this call. */
    void onResponse(ResponseEvent event) throws Exception {
        Response response = event.getResponse();
        int status = response.getStatusCode();
        CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
        if (!Request.INVITE.equals(cseq.getMethod())) {
            return;
        }
        boolean early = outgoingUnanswered();
        if ((status == 401 || status == 407) && early && sip.retryWithCredentials(event, transport, this)) {
            return;
        }
        if (status < 200) {
            if ((status == 180 || status == 183) && state == State.OutgoingProgress) {
                setState(State.OutgoingRinging, "Remote ringing");
            }
            return;
        }
        if (status < 300) {
            dialog = event.getDialog();
            dialog.sendAck(dialog.createAck(cseq.getSeqNumber()));
            if (state == State.End || state == State.Released) {
                sendInDialog(dialog.createRequest(Request.BYE));
                return;
            }
            remoteSdp = Sdp.read(body(response));
            negotiated(Sdp.combine(offeredAudioDirection, remoteSdp.audioDirection),
                    params.videoEnabled && remoteSdp.videoPort > 0,
                    Sdp.combine(params.videoDirection, remoteSdp.videoDirection));
            if (early) {
                setState(State.Connected, "Connected");
                setState(State.StreamsRunning, "Streams running");
            } else {
                setState(state == State.Pausing ? State.Paused : State.StreamsRunning, "Call updated");
            }
        } else if (early) {
            errorInfo = new ErrorInfo(Reason.fromStatus(status), status, response.getReasonPhrase());
            boolean ended = status == 603 || status == 486 || status == 600 || status == 408 || status == 480;
            end(ended ? State.End : State.Error, response.getReasonPhrase());
        } else if (state == State.Pausing || state == State.Resuming || state == State.Updating) {
            setState(State.StreamsRunning, response.getReasonPhrase());
        }
    }

    void onInviteTimeout() {
        if (outgoingUnanswered()) {
            errorInfo = new ErrorInfo(Reason.NoResponse, 408, "Request Timeout");
            end(State.End, "No response");
        }
    }

    private boolean outgoingUnanswered() {
        return state == State.OutgoingInit || state == State.OutgoingProgress || state == State.OutgoingRinging;
    }

    void onIncoming() {
        setState(State.IncomingReceived, "Incoming call");
    }

    /** The peer's re-INVITE: answered with 200 and our SDP. */
    void onReInvite(Request invite, ServerTransaction transaction) throws Exception {
        incomingInvite = transaction;
        remoteSdp = Sdp.read(body(invite));
        answer(sip.messages.createResponse(Response.OK, invite));
        if (remoteSdp.audioDirection == MediaDirection.SendOnly || remoteSdp.audioDirection == MediaDirection.Inactive) {
            setState(State.PausedByRemote, "Paused by remote");
        } else {
            setState(State.UpdatedByRemote, "Updated by remote");
            setState(State.StreamsRunning, "Streams running");
        }
    }

    void onPeerHangup() {
        if (state != State.End && state != State.Released) {
            end(State.End, "Call ended by remote");
        }
    }

    void onCancel() throws Exception {
        if (state == State.IncomingReceived) {
            sip.respond(incomingInvite, Response.REQUEST_TERMINATED, localTag);
            end(State.End, "Call cancelled by remote");
        }
    }

    private static String body(Message message) {
        byte[] raw = message.getRawContent();
        return raw == null ? "" : new String(raw, StandardCharsets.UTF_8);
    }
}
