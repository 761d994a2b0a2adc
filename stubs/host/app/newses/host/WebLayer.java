// Stand-in for the app's web layer, which calls the plugins over the bridge: it makes each call
// as a PluginCall through the bridge's plugin handle, and keeps what the native side sent back.
package app.newses.host;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class WebLayer extends MessageHandler {
  private final Bridge bridge;
  private final List<Answer> answers = new ArrayList<>();
  private int calls;

  /** What the native side sent back to one call: its data, or its error message. */
  public static final class Answer {
    public final String callbackId;
    public final JSONObject data;
    public final String error;

    Answer(String callbackId, JSONObject data, String error) {
      this.callbackId = callbackId;
      this.data = data;
      this.error = error;
    }
  }

  public WebLayer(Bridge bridge) {
    super(bridge, bridge.getWebView(), null);
    this.bridge = bridge;
  }

  /** Calls a plugin method and gives its callback id. */
  public String call(String plugin, String method, JSObject options) throws Exception {
    var callbackId = "call" + ++calls;
    bridge.getPlugin(plugin).invoke(method, new PluginCall(this, plugin, callbackId, method, options));
    return callbackId;
  }

  /** The answers sent back to a callback id so far, oldest first. */
  public List<Answer> answers(String callbackId) {
    var found = new ArrayList<Answer>();
    for (var answer : answers) if (answer.callbackId.equals(callbackId)) found.add(answer);
    return found;
  }

  /**
   * Each response is only recorded in memory and never reaches the web view, unlike Capacitor's
   * MessageHandler, which hands results to the page's JavaScript; for errors, only the message is
   * kept.
   */
  @Override
  public void sendResponseMessage(PluginCall call, PluginResult successResult, PluginResult errorResult) {
    try {
      answers.add(new Answer(call.getCallbackId(),
          successResult == null ? null : new JSONObject(successResult.toString()),
          errorResult == null ? null : new JSONObject(errorResult.toString()).optString("message")));
    } catch (JSONException error) {
      throw new IllegalStateException(error);
    }
  }
}
