package ru.obtatix.vpn;

/**
 * Runnable that carries a service, a long, an int, a String, a boolean and an AttemptRef. run()
 * hands them unchanged and in this order to a static method on ObtatixVpnService.
 */
public final /* synthetic */ class ObtatixVpnService$$ExternalSyntheticLambda14 implements Runnable {
    public final /* synthetic */ ObtatixVpnService f$0;
    public final /* synthetic */ long f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ boolean f$4;
    public final /* synthetic */ ObtatixVpnService.AttemptRef f$5;

    public /* synthetic */ ObtatixVpnService$$ExternalSyntheticLambda14(ObtatixVpnService obtatixVpnService, long j, int i, String str, boolean z, ObtatixVpnService.AttemptRef attemptRef) {
        this.f$0 = obtatixVpnService;
        this.f$1 = j;
        this.f$2 = i;
        this.f$3 = str;
        this.f$4 = z;
        this.f$5 = attemptRef;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ObtatixVpnService.$r8$lambda$JYX9GymcpM22cBxs2NqPsujIu_8(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
