// Stand-in for the Linphone SDK class org.linphone.core.CoreListenerStub (not the real library).
// Every CoreListener method with an empty body, to override the ones needed.
package org.linphone.core;

public class CoreListenerStub implements CoreListener {
    @Override
    public void onRegistrationStateChanged(Core lc, ProxyConfig proxyConfig, RegistrationState state, String message) {
    }

    @Override
    public void onCallStateChanged(Core lc, Call call, Call.State state, String message) {
    }

    @Override
    public void onCallStatsUpdated(Core lc, Call call, CallStats stats) {
    }

    @Override
    public void onCallLogUpdated(Core lc, CallLog newcl) {
    }

    @Override
    public void onAuthenticationRequested(Core lc, AuthInfo authInfo, AuthMethod method) {
    }

    @Override
    public void onCallCreated(Core lc, Call call) {
    }

    @Override
    public void onCallEncryptionChanged(Core lc, Call call, boolean mediaEncryptionEnabled, String authenticationToken) {
    }

    @Override
    public void onEcCalibrationAudioInit(Core lc) {
    }

    @Override
    public void onEcCalibrationAudioUninit(Core lc) {
    }

    @Override
    public void onFriendListCreated(Core lc, FriendList list) {
    }

    @Override
    public void onFriendListRemoved(Core lc, FriendList list) {
    }

    @Override
    public void onGlobalStateChanged(Core lc, GlobalState state, String message) {
    }

    @Override
    public void onInfoReceived(Core lc, Call call, InfoMessage message) {
    }

    @Override
    public void onIsComposingReceived(Core lc, ChatRoom room) {
    }

    @Override
    public void onLogCollectionUploadProgressIndication(Core lc, int offset, int total) {
    }

    @Override
    public void onLogCollectionUploadStateChanged(Core lc, Core.LogCollectionUploadState state, String info) {
    }

    @Override
    public void onMessageReceived(Core lc, ChatRoom room, ChatMessage message) {
    }

    @Override
    public void onMessageReceivedUnableDecrypt(Core lc, ChatRoom room, ChatMessage message) {
    }

    @Override
    public void onNewSubscriptionRequested(Core lc, Friend lf, String url) {
    }

    @Override
    public void onNotifyPresenceReceived(Core lc, Friend lf) {
    }

    @Override
    public void onNotifyPresenceReceivedForUriOrTel(Core lc, Friend lf, String uriOrTel, PresenceModel presenceModel) {
    }

    @Override
    public void onNotifyReceived(Core lc, Event lev, String notifiedEvent, Content body) {
    }

    @Override
    public void onDtmfReceived(Core lc, Call call, int dtmf) {
    }

    @Override
    public void onPublishStateChanged(Core lc, Event ev, PublishState state) {
    }

    @Override
    public void onSubscriptionStateChanged(Core lc, Event ev, SubscriptionState state) {
    }

    @Override
    public void onReferReceived(Core lc, String referTo) {
    }

    @Override
    public void onSubscribeReceived(Core lc, Event lev, String subscribeEvent, Content body) {
    }

    @Override
    public void onTransferStateChanged(Core lc, Call transferCall, Call.State callState) {
    }

    @Override
    public void onBuddyInfoUpdated(Core lc, Friend lf) {
    }

    @Override
    public void onChatRoomStateChanged(Core lc, ChatRoom cr, ChatRoom.State state) {
    }

    @Override
    public void onNetworkReachable(Core lc, boolean enable) {
    }

    @Override
    public void onEcCalibrationResult(Core lc, EcCalibratorStatus status, int delayMs) {
    }

    @Override
    public void onConfiguringStatus(Core lc, ConfiguringState status, String message) {
    }

    @Override
    public void onQrcodeFound(Core lc, String result) {
    }

    @Override
    public void onVersionUpdateCheckResultReceived(Core lc, VersionUpdateCheckResult result, String version, String url) {
    }
}
