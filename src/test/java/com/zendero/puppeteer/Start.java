package com.zendero.puppeteer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.DocumentsContract;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The start command (see the README): launches MainActivity under Robolectric as the launcher does,
 * or as another app opening a file, then sends the given channel calls from Dart and prints every
 * reply, every call into Dart and every activity the app starts. Settings, as -D properties:
 * storage (the folder that plays shared storage), open and type (a file to open at launch), and
 * calls, one a line: "method {json arguments}", or "@view URI [TYPE]" to open a file while running.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private Host host;

    private int printed;

    @Test
    public void run() throws Exception {
        String storage = System.getProperty("storage");
        if (storage != null) {
            Host.shareStorage(new File(storage).getAbsoluteFile());
        }
        String open = System.getProperty("open");
        host = Host.launch(open == null ? Host.launcherIntent() : Host.viewIntent(open, System.getProperty("type")));
        printHeard();
        for (String line : System.getProperty("calls", "").split("\n")) {
            String[] parts = line.trim().split("\\s+", 2);
            if (parts[0].isEmpty()) {
                continue;
            }
            System.out.println(">> " + line.trim());
            if (parts[0].equals("@view")) {
                String[] view = parts[1].split("\\s+");
                host.controller.newIntent(Host.viewIntent(view[0], view.length > 1 ? view[1] : null));
            } else {
                Object arguments = parts.length > 1 ? plain(new JSONTokener(parts[1]).nextValue()) : null;
                int searchesEnded = host.await("onSandboxFileSearchEnd", 0).size();
                Object reply = host.call(parts[0], arguments);
                System.out.println(parts[0] + (reply == Host.NO_REPLY ? ": no reply"
                        : " replied " + (reply == Host.NOT_IMPLEMENTED ? reply : json(reply))));
                if (parts[0].equals("searchSandbox") && arguments != null) {
                    List<?> sources = (List<?>) ((Map<?, ?>) arguments).get("sources");
                    host.await("onSandboxFileSearchEnd", searchesEnded + (sources == null ? 0 : sources.size()));
                }
            }
            answerStartedActivities();
            printHeard();
        }
    }

    private void answerStartedActivities() {
        for (Intent started; (started = shadowOf(host.activity()).getNextStartedActivity()) != null; ) {
            Object offered = started.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI);
            System.out.println("app started " + started.getAction()
                    + (started.getData() == null ? "" : " " + started.getData())
                    + (offered == null ? "" : " offering " + offered));
            if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(started.getAction())) {
                host.pickOfferedTree(started);
            }
        }
    }

    private void printHeard() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (; printed < host.heard.size(); printed++) {
            System.out.println("Dart heard " + host.heard.get(printed).method + " "
                    + json(host.heard.get(printed).arguments));
        }
    }

    /** The value as JSON; a path of a file that exists is followed by its size and SHA-256. */
    private static String json(Object value) throws Exception {
        Object wrapped = JSONObject.wrap(value);
        String text = wrapped instanceof String ? JSONObject.quote((String) wrapped) : String.valueOf(wrapped);
        File file = new File(String.valueOf(value).split(",intentType:")[0]);
        if (file.isFile()) {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()));
            text += String.format(" (%d bytes, sha256 %064x)", file.length(), new BigInteger(1, hash));
        }
        return text.replace("\\/", "/");
    }

    /** JSON as Dart's codec hands it to the platform side: maps, lists and plain values. */
    private static Object plain(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(plain(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
