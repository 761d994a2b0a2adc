package app.newses;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Receives ACTION_SEND intents carrying plain text and relays them to the web
 * layer. Shared text and subject are truncated before crossing the bridge.
 */
@CapacitorPlugin(name = "ShareTarget")
public class ShareTargetPlugin extends Plugin {

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        if (intent == null) {
            return;
        }
        // Only plain-text ACTION_SEND shares are relayed; any other action or type is left alone.
        if (!Intent.ACTION_SEND.equals(intent.getAction()) || !"text/plain".equals(intent.getType())) {
            return;
        }
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);

        // Replace the delivered intent so it is not handled again.
        getActivity().setIntent(new Intent(Intent.ACTION_MAIN));

        // The intent was already replaced above, so an empty share is dropped for good.
        if (text == null || text.isEmpty()) {
            return;
        }
        JSObject payload = new JSObject();
        payload.put("text", text.length() > 8192 ? text.substring(0, 8192) : text);
        if (subject != null && !subject.isEmpty()) {
            payload.put("subject", subject.length() > 1000 ? subject.substring(0, 1000) : subject);
        }
        // Retained, so a share that arrives before the web layer listens is still delivered once
        // it subscribes.
        notifyListeners("share", payload, true);
    }
}
