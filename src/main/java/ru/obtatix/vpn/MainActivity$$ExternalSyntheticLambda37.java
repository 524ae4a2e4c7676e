/*
 * Runnable that keeps a MainActivity and ten values given at construction, and when run hands all
 * of them to one static MainActivity method. The work can therefore be queued and performed later
 * with the values it was created with.
 */
package ru.obtatix.vpn;

import org.json.JSONObject;

public final class MainActivity$$ExternalSyntheticLambda37 implements Runnable {
    public final /* synthetic */ MainActivity activity;
    public final /* synthetic */ JSONObject binding;
    public final /* synthetic */ int code;
    public final /* synthetic */ AccessTerms terms;
    public final /* synthetic */ Runnable onDone;
    public final /* synthetic */ RoutingEditorSource.Binding editorBinding;
    public final /* synthetic */ JSONObject editorState;
    public final /* synthetic */ String publicKey;
    public final /* synthetic */ String sharedKey;
    public final /* synthetic */ long token;
    public final /* synthetic */ JSONObject tunnel;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda37(MainActivity mainActivity, int code, String publicKey, JSONObject tunnel, String sharedKey, long token, RoutingEditorSource.Binding editorBinding, JSONObject editorState, AccessTerms accessTerms, JSONObject binding, Runnable onDone) {
        this.activity = mainActivity;
        this.code = code;
        this.publicKey = publicKey;
        this.tunnel = tunnel;
        this.sharedKey = sharedKey;
        this.token = token;
        this.editorBinding = editorBinding;
        this.editorState = editorState;
        this.terms = accessTerms;
        this.binding = binding;
        this.onDone = onDone;
    }

    @Override
    public final void run() {
        // Arguments go out in the order the constructor takes them, not the order the fields are
        // declared. The static method's parameter list has to follow this order.
        MainActivity.$r8$lambda$ZYPHIELkpxTrGUypQhWdK2c5xWA(this.activity, this.code, this.publicKey, this.tunnel, this.sharedKey, this.token, this.editorBinding, this.editorState, this.terms, this.binding, this.onDone);
    }
}
