// Stand-in for the Linphone SDK interface org.linphone.core.CoreListener (not the real library).
// The stand-in Core calls only onRegistrationStateChanged and onCallStateChanged; the other
// methods exist because LinphoneMiniManager overrides them.
package org.linphone.core;

public interface CoreListener {
    void onRegistrationStateChanged(Core lc, ProxyConfig proxyConfig, RegistrationState state, String message);

    void onCallStateChanged(Core lc, Call call, Call.State state, String message);

    void onCallStatsUpdated(Core lc, Call call, CallStats stats);

    void onCallLogUpdated(Core lc, CallLog newcl);

    void onAuthenticationRequested(Core lc, AuthInfo authInfo, AuthMethod method);

    void onCallCreated(Core lc, Call call);

    void onCallEncryptionChanged(Core lc, Call call, boolean mediaEncryptionEnabled, String authenticationToken);

    void onEcCalibrationAudioInit(Core lc);

    void onEcCalibrationAudioUninit(Core lc);

    void onFriendListCreated(Core lc, FriendList list);

    void onFriendListRemoved(Core lc, FriendList list);

    void onGlobalStateChanged(Core lc, GlobalState state, String message);

    void onInfoReceived(Core lc, Call call, InfoMessage message);

    void onIsComposingReceived(Core lc, ChatRoom room);

    void onLogCollectionUploadProgressIndication(Core lc, int offset, int total);

    void onLogCollectionUploadStateChanged(Core lc, Core.LogCollectionUploadState state, String info);

    void onMessageReceived(Core lc, ChatRoom room, ChatMessage message);

    void onMessageReceivedUnableDecrypt(Core lc, ChatRoom room, ChatMessage message);

    void onNewSubscriptionRequested(Core lc, Friend lf, String url);

    void onNotifyPresenceReceived(Core lc, Friend lf);

    void onNotifyPresenceReceivedForUriOrTel(Core lc, Friend lf, String uriOrTel, PresenceModel presenceModel);

    void onNotifyReceived(Core lc, Event lev, String notifiedEvent, Content body);

    void onDtmfReceived(Core lc, Call call, int dtmf);

    void onPublishStateChanged(Core lc, Event ev, PublishState state);

    void onSubscriptionStateChanged(Core lc, Event ev, SubscriptionState state);

    void onReferReceived(Core lc, String referTo);

    void onSubscribeReceived(Core lc, Event lev, String subscribeEvent, Content body);

    void onTransferStateChanged(Core lc, Call transferCall, Call.State callState);

    void onBuddyInfoUpdated(Core lc, Friend lf);

    void onChatRoomStateChanged(Core lc, ChatRoom cr, ChatRoom.State state);

    void onNetworkReachable(Core lc, boolean enable);

    void onEcCalibrationResult(Core lc, EcCalibratorStatus status, int delayMs);

    void onConfiguringStatus(Core lc, ConfiguringState status, String message);

    void onQrcodeFound(Core lc, String result);

    void onVersionUpdateCheckResultReceived(Core lc, VersionUpdateCheckResult result, String version, String url);
}
