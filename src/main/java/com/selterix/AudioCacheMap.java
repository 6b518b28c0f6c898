package com.selterix;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The index of cached tracks, keyed by track URI, holding at most {@code capacity} items. Past
 * that the least recently used item goes and its cached file is deleted. Every method locks the
 * map, since the saver reads it on a worker thread while the service changes it on the main
 * thread. Listeners are called after the lock is released.
 */
public class AudioCacheMap {

    public interface MapDeleteListener {
        void onDelete(String key, String file, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheApi.StatusListener statusListener;
    MapDeleteListener deleteListener;

    private final int capacity;
    // access order: the first entry is the least recently used
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, MapDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * @return a copy of the key's item, or an empty item for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public void setCached(String key, boolean cached) {
        List<String> evicted = new ArrayList<>();
        synchronized (this) {
            obtain(key, evicted).cached = cached;
        }
        deleteEvicted(evicted);
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.READY;
    }

    public void setStatus(String key, CacheItem.Status status) {
        setSizeAndStatus(key, null, status);
    }

    public void setSize(String key, int size) {
        setSizeAndStatus(key, size, null);
    }

    public void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        setSizeAndStatus(key, Integer.valueOf(size), status);
    }

    private void setSizeAndStatus(String key, Integer size, CacheItem.Status status) {
        List<String> evicted = new ArrayList<>();
        boolean changed = false;
        synchronized (this) {
            CacheItem item = obtain(key, evicted);
            if (size != null) {
                item.size = size;
            }
            if (status != null && status != item.status) {
                item.status = status;
                changed = true;
            }
        }
        deleteEvicted(evicted);
        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized String getTempPath(String key) {
        CacheItem item = items.get(key);
        return item != null && item.tempPath != null ? item.tempPath : "";
    }

    public void setTempPath(String key, String tempPath) {
        List<String> evicted = new ArrayList<>();
        synchronized (this) {
            obtain(key, evicted).tempPath = tempPath;
        }
        deleteEvicted(evicted);
    }

    /**
     * @return the file beside the key's local path that a download writes until it is complete.
     */
    public String createTempPath(String key) {
        return getLocalPath(key) + ".part";
    }

    /**
     * @return the folder on external storage that holds the cached files.
     */
    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(), "com.selterix/audio").getAbsolutePath();
    }

    /**
     * The file name is the SHA-256 of the key, so one key always maps to the same file and two
     * keys to two files. The extension of the URI's last segment is kept.
     */
    public String getLocalPath(String key) {
        String name = key;
        int slash = name.lastIndexOf('/');
        int dot = name.lastIndexOf('.');
        String extension = dot > slash && name.length() - dot <= 6 ? name.substring(dot) : "";
        return getCachePath() + "/" + sha256(key) + extension;
    }

    /**
     * Adds the other map's items that this one lacks. For a key in both, a cached item wins over
     * one that is not cached.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> others;
        synchronized (other) {
            others = new LinkedHashMap<>();
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                others.put(entry.getKey(), entry.getValue().copy());
            }
        }
        List<String> evicted = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || (!mine.cached && entry.getValue().cached)) {
                    put(entry.getKey(), entry.getValue(), evicted);
                }
            }
        }
        deleteEvicted(evicted);
    }

    /**
     * Writes the items, least recently used first, as JSON.
     */
    private void writeTo(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    JSONObject object = new JSONObject();
                    object.put("key", entry.getKey());
                    object.put("cached", item.cached);
                    object.put("size", item.size);
                    object.put("status", item.status.name());
                    if (item.tempPath != null) {
                        object.put("tempPath", item.tempPath);
                    }
                    array.put(object);
                }
            }
            out.write(new JSONObject().put("items", array).toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Reads a map written by {@link #writeTo(OutputStream)}.
     */
    private static AudioCacheMap readFrom(InputStream in, int capacity) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.cached = object.getBoolean("cached");
                item.size = object.getInt("size");
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.tempPath = object.optString("tempPath", null);
                map.put(object.getString("key"), item, new ArrayList<String>());
            }
        } catch (JSONException | IllegalArgumentException ex) {
            throw new IOException(ex);
        }
        return map;
    }

    /**
     * Writes this map to the app's private file of that name, through a temporary file so that a
     * failed write leaves the old file in place.
     */
    public void save(Context context, String fileName) throws IOException {
        File file = context.getFileStreamPath(fileName);
        // a temporary file of its own, as the saver and the updater may save one file at once
        File temp = File.createTempFile(fileName + ".save", ".tmp", file.getParentFile());
        try (OutputStream out = new FileOutputStream(temp)) {
            writeTo(out);
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /**
     * Reads the app's private file of that name.
     *
     * @throws FileNotFoundException when there is no such file.
     */
    public static AudioCacheMap load(Context context, String fileName, int capacity) throws IOException {
        try (InputStream in = context.openFileInput(fileName)) {
            return readFrom(in, capacity);
        }
    }

    // Called with the lock held. Returns the key's item, creating it when missing.
    private CacheItem obtain(String key, List<String> evicted) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item, evicted);
        }
        return item;
    }

    // Called with the lock held. Evicted keys of cached items are added to evicted, each followed
    // by its local path.
    private void put(String key, CacheItem item, List<String> evicted) {
        items.put(key, item);
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (items.size() > capacity && it.hasNext()) {
            Map.Entry<String, CacheItem> eldest = it.next();
            if (eldest.getKey().equals(key)) {
                continue;
            }
            it.remove();
            if (eldest.getValue().cached) {
                evicted.add(eldest.getKey());
                evicted.add(getLocalPath(eldest.getKey()));
            }
        }
    }

    private void deleteEvicted(List<String> evicted) {
        for (int i = 0; i < evicted.size(); i += 2) {
            File file = new File(evicted.get(i + 1));
            boolean deleted = file.delete() || !file.exists();
            MapDeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDelete(evicted.get(i), evicted.get(i + 1), deleted);
            }
        }
    }

    private static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
