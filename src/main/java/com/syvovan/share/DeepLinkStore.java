/*
 * Keeps a small queue of incoming deep-link URLs in a JSON file so they stay available until
 * something consumes them. recordViewIntent checks a VIEW intent's URL and appends it, getItems
 * returns the current entries, and removeById drops one entry by its generated ID. All three are
 * synchronized on the class and share the private read, write and delete helpers, which are not
 * locked themselves. The file holds {"items":[...]}, each entry having an id, url and receivedAt,
 * and is written through AtomicFile so that a failed write leaves the earlier contents in place.
 */
package com.syvovan.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class DeepLinkStore {
    private static AtomicFile storeFile(Context context) {
        // Kept in the no-backup directory, so pending links are not restored from a device backup.
        File root = context.getNoBackupFilesDir();
        return new AtomicFile(new File(root, "pending_deep_links.json"));
    }

    public static synchronized JSONArray getItems(Context context) {
        return readItems(context);
    }

    /**
     * Reads the whole file and returns only entries with a non-empty id and url and a positive
     * receivedAt. Invalid entries are left out of the result but stay on disk until the next write
     * replaces the file.
     */
    private static JSONArray readItems(Context context) {
        AtomicFile file = storeFile(context);
        if (!file.getBaseFile().exists()) {
            return new JSONArray();
        }

        try (InputStream inputStream = file.openRead();
             ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            JSONObject wrapper = new JSONObject(outputStream.toString(StandardCharsets.UTF_8.name()));
            JSONArray items = wrapper.optJSONArray("items");
            // A file without an items array, like one that fails to parse below, is deleted and
            // treated as empty.
            if (items == null) {
                deleteStore(context);
                return new JSONArray();
            }
            JSONArray validItems = new JSONArray();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null &&
                    !item.optString("id", "").isEmpty() &&
                    !item.optString("url", "").isEmpty() &&
                    item.optLong("receivedAt", 0L) > 0) {
                    validItems.put(item);
                }
            }
            return validItems;
        } catch (Exception e) {
            deleteStore(context);
            return new JSONArray();
        }
    }

    public static synchronized boolean recordViewIntent(Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) {
            return false;
        }
        Uri uri = intent.getData();
        if (uri == null) {
            return false;
        }

        String scheme = context.getString(StringIds.customUrlSchemeId);
        String actualScheme = uri.getScheme();
        String host = uri.getHost();
        String rawUrl = uri.toString();
        // The scheme must match the app's custom scheme ignoring case, a host is required, and
        // URLs longer than 32768 characters are rejected.
        if (actualScheme == null || !actualScheme.equalsIgnoreCase(scheme) ||
            host == null || host.isEmpty() || rawUrl.isEmpty() || rawUrl.length() > 32768) {
            return false;
        }

        try {
            JSONArray existing = readItems(context);
            // A URL that is already queued counts as recorded and returns true without writing or
            // refreshing its timestamp.
            for (int i = 0; i < existing.length(); i++) {
                JSONObject item = existing.optJSONObject(i);
                if (item != null && rawUrl.equals(item.optString("url", ""))) {
                    return true;
                }
            }

            JSONArray updated = new JSONArray();
            // Keeps at most the newest 9 entries, so with the new one the list caps at 10. For 12
            // existing entries start is 3, which copies indexes 3 to 11.
            int start = Math.max(0, existing.length() - 9);
            for (int i = start; i < existing.length(); i++) {
                JSONObject item = existing.optJSONObject(i);
                if (item != null) {
                    updated.put(item);
                }
            }

            JSONObject item = new JSONObject();
            item.put("id", UUID.randomUUID().toString());
            item.put("url", rawUrl);
            item.put("receivedAt", System.currentTimeMillis());
            updated.put(item);
            return writeItems(context, updated);
        } catch (Exception e) {
            return false;
        }
    }

    public static synchronized boolean removeById(Context context, String id) {
        if (id == null || id.isEmpty()) {
            return false;
        }

        JSONArray existing = readItems(context);
        JSONArray updated = new JSONArray();
        boolean removed = false;
        for (int i = 0; i < existing.length(); i++) {
            JSONObject item = existing.optJSONObject(i);
            if (item == null) {
                continue;
            }
            if (id.equals(item.optString("id", ""))) {
                removed = true;
                continue;
            }
            updated.put(item);
        }

        // An ID that is not present counts as success, so removing the same ID twice returns true
        // both times.
        if (!removed) {
            return true;
        }
        // Removing the last entry deletes the file instead of writing an empty list.
        if (updated.length() == 0) {
            return deleteStore(context);
        }
        return writeItems(context, updated);
    }

    private static boolean writeItems(Context context, JSONArray items) {
        AtomicFile file = storeFile(context);
        FileOutputStream outputStream = null;
        try {
            JSONObject wrapper = new JSONObject();
            wrapper.put("items", items);
            outputStream = file.startWrite();
            outputStream.write(wrapper.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(outputStream);
            return true;
        } catch (Exception e) {
            // failWrite discards the partial new file, so the next read sees the contents from
            // before this call.
            if (outputStream != null) {
                file.failWrite(outputStream);
            }
            return false;
        }
    }

    private static boolean deleteStore(Context context) {
        AtomicFile file = storeFile(context);
        if (!file.getBaseFile().exists()) {
            return true;
        }
        // Success is judged by whether the file is gone afterwards.
        file.delete();
        return !file.getBaseFile().exists();
    }
}
