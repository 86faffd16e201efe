/*
 * Keeps the favorites as an in-memory list of Item entries, which is loaded once from a JSON file
 * in the app's files directory when the singleton is created and rewritten in full after each
 * change. Entries are keyed by the string form of a FileInfo thumbnail Uri, so adding a path that
 * is already present updates its name and date instead of creating a duplicate. The mutating
 * methods and contains are synchronized on the instance. getData hands out the live list itself,
 * which FavoritesAdapter reads directly and which therefore reflects every later change.
 */
package com.rentevio.smartclass.controller.fm;

import android.content.Context;
import android.util.JsonWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收藏夹
 */
final class Favorites {
    /**
     * Created lazily by getInstance with a double-checked lock on the class; it holds only the
     * application context's files directory, not the context itself.
     */
    private static Favorites instance;
    /**
     * The newest entries sit at index 0, because add inserts at the front.
     */
    private List<Item> data = new ArrayList<>();
    private File favoritesDir, favoritesFile;

    public static Favorites getInstance(Context context) {
        if (instance == null) {
            synchronized (Favorites.class) {
                if (instance == null) {
                    instance = new Favorites(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private Favorites(Context context) {
        favoritesDir = context.getFilesDir();
        favoritesFile = new File(favoritesDir, "favorites_v3");
        restore();
    }

    // 添加
    public synchronized void add(FileInfo fileInfo) {
        // The thumbnail Uri string is the identity of an entry; two FileInfo objects with the same
        // thumbnail Uri count as the same favorite.
        final String path = fileInfo.getThumbnail().toString();
        // If the path is found, the entry is refreshed in place and keeps its position; it is not
        // moved to the front.
        for (Item item : data) {
            if (item.path.equals(path)) {
                item.name = fileInfo.getName();
                item.dateModified = fileInfo.dateModified;
                save();
                return;
            }
        }
        data.add(0, new Item(path, fileInfo.getName(), fileInfo.dateModified));
        save();
    }

    // 删除
    public synchronized void remove(FileInfo fileInfo) {
        // Only the first entry with a matching path is removed; the file is rewritten only when
        // something was actually removed.
        final String path = fileInfo.getThumbnail().toString();
        int index = 0;
        for (Item item : data) {
            if (item.path.equals(path)) {
                data.remove(index);
                save();
                return;
            } else {
                index += 1;
            }
        }
    }

    /**
     * Item does not override equals, so removeAll matches by object identity; items must be the
     * same instances that came from getData, as they do from the adapter.
     */
    public synchronized void remove(List<Item> items) {
        data.removeAll(items);
        save();
    }

    // 清空
    public synchronized void clear() {
        // The file is rewritten only if there was something to clear.
        if (data.size() > 0) {
            data.clear();
            save();
        }
    }

    // 保存
    public synchronized void setData(List<FileInfo> faves) {
        // Replaces the whole list in the given order; selection flags on the old items are lost
        // because new Item objects are built.
        data.clear();
        for (FileInfo fa : faves) {
            String path = fa.getThumbnail().toString();
            data.add(new Item(path, fa.getName(), fa.dateModified));
        }
        save();
    }

    // 包含
    public synchronized boolean contains(FileInfo fileInfo) {
        String path = fileInfo.getThumbnail().toString();
        for (Item item : data) {
            if (item.path.equals(path))
                return true;
        }
        return false;
    }

    /**
     * Returns the live list, not a copy; callers see every later change, and any change they make
     * to it is not saved until the next save.
     */
    public List<Item> getData() {
        return data;
    }

    // 从文件恢复数据
    private void restore() {
        // A missing or empty file leaves the list empty.
        if (!favoritesFile.exists() || favoritesFile.length() <= 0) {
            return;
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(favoritesFile);
            byte[] bytes = new byte[(int) favoritesFile.length()];
            fis.read(bytes);
            String s = new String(bytes, "UTF-8");
            // The file is expected to be a JSON array of objects with path, name and dateModified.
            // If parsing fails partway, the items added before the error stay in the list and the
            // rest are skipped.
            JSONArray array = new JSONArray(s);
            data.clear();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                String path = object.getString(KEY_PATH);
                String name = object.getString(KEY_NAME);
                long dateModified = object.getLong(KEY_DATE_MODIFIED);
                data.add(new Item(path, name, dateModified));
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static final String KEY_PATH = "path";
    private static final String KEY_NAME = "name";
    private static final String KEY_DATE_MODIFIED = "dateModified";

    // 保存到文件
    private void save() {
        if (!favoritesDir.exists()) {
            favoritesDir.mkdirs();
        }
        OutputStreamWriter outputStreamWriter = null;
        JsonWriter jsonWriter = null;
        try {
            outputStreamWriter = new OutputStreamWriter(new FileOutputStream(favoritesFile), "UTF-8");
            jsonWriter = new JsonWriter(outputStreamWriter);
            jsonWriter.beginArray();
            for (Item item : data) {
                jsonWriter.beginObject();
                jsonWriter.name(KEY_PATH).value(item.path);
                jsonWriter.name(KEY_NAME).value(item.name);
                jsonWriter.name(KEY_DATE_MODIFIED).value(item.dateModified);
                jsonWriter.endObject();
            }
            jsonWriter.endArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (jsonWriter != null) {
                try {
                    jsonWriter.close();
                } catch (IOException e) {
                }
            }
            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static class Item {
        /**
         * The selected flag is never written to the file; it only lives in memory for the
         * fragment's multi-select mode.
         */
        private boolean selected;
        public String path;
        public String name;
        public long dateModified;

        private Item(String path, String name, long dateModified) {
            this.path = path;
            this.name = name;
            this.dateModified = dateModified;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }
}
