/*
 * Loads images by short id and keeps them in one shared cache, created on first use. That first
 * use reads the index resource /images.dat into three parallel arrays: ids, paths and optional
 * mask paths, which findPath searches by id. getImage checks the cache, then resolves the path. It
 * reads the bytes from the pack archive if the archive holds that path, and otherwise from a file
 * whose name toBinaryPath derives. A mask path makes it combine image and mask bytes. getBytes
 * returns raw bytes without caching, and releaseImage or evict drop entries so the next getImage
 * reloads them.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageCache {
    /**
     * Parallel to ids: the path of each entry, used as the pack key and as the base of the file
     * name.
     */
    private String[] paths;
    /**
     * Parallel to ids: the mask resource path with a leading "/" added, or null when the index
     * gave an empty string.
     */
    private String[] maskPaths;
    SortedShortMap cache;
    /**
     * Entry ids in index order, read as shorts and widened to int.
     */
    private int[] ids;
    private PackArchive pack;
    private static ImageCache instance;

    public static ImageCache getInstance() {
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }

    private ImageCache() {
        this.cache = new SortedShortMap(50);
        this.pack = new PackArchive("/image.idx", "/image.pkg");
        this.loadIndex();
    }

    private void loadIndex() {
        DataInputStream stream = null;
        try {
            stream = DrawUtil.openResource("/images.dat");
            // Layout: a short count, then for each entry a short id, a UTF path and a UTF mask
            // path. If reading stops early the exception is swallowed and the later slots stay 0
            // or null.
            final short count = stream.readShort();
            this.ids = new int[count];
            this.paths = new String[count];
            this.maskPaths = new String[count];
            for (int i = 0; i < count; ++i) {
                this.ids[i] = stream.readShort();
                this.paths[i] = stream.readUTF();
                String maskPath = stream.readUTF();
                // An empty mask path means the entry has no mask.
                if (maskPath != null && maskPath.length() == 0) {
                    maskPath = null;
                }
                if (maskPath != null) {
                    maskPath = new StringBuffer().append("/").append(maskPath).toString();
                }
                this.maskPaths[i] = maskPath;
            }
        }
        catch (Exception ex) {}
        try {
            if (stream != null) {
                stream.close();
            }
        }
        catch (Exception ex) {}
    }

    /**
     * The last three characters of path are replaced by "fs" and "/" is put in front, so "a/b.png"
     * becomes "/a/b.fs". path needs at least three characters.
     */
    private static String toBinaryPath(final String path) {
        final StringBuffer buffer = new StringBuffer("/");
        buffer.append(path.substring(0, path.length() - 3));
        buffer.append("fs");
        return buffer.toString();
    }

    private Image loadImage(final String path) throws IOException {
        if (this.pack.contains(path)) {
            final byte[] bytes = this.pack.readBytes(path);
            return Image.createImage(bytes, 0, bytes.length);
        }
        final byte[] fileBytes = DrawUtil.readFile(toBinaryPath(path));
        return Image.createImage(fileBytes, 0, fileBytes.length);
    }

    public final void releaseImage(final Image image) {
        // Matching is by identity, so every id holding this same Image is removed. After an
        // eviction size is re-read and i is stepped back, so the same index is checked again.
        for (int size = this.cache.size(), i = 0; i < size; ++i) {
            if (this.cache.valueAt(i) == image) {
                this.evict(this.cache.keyAt(i));
                size = this.cache.size();
                --i;
            }
        }
    }

    public final void evict(final short key) {
        this.cache.remove(key);
    }

    /**
     * Same lookup as getBytes but by path, turning any exception into null.
     */
    private byte[] readBytes(final String path) {
        try {
            if (this.pack.contains(path)) {
                return this.pack.readBytes(path);
            }
            return DrawUtil.readFile(toBinaryPath(path));
        }
        catch (Exception ex) {
            return null;
        }
    }

    public final Image getImage(final short id) {
        Image image = (Image)this.cache.get(id);
        if (image != null) {
            return image;
        }
        // Both lookups use the same id search. A null path means the id is not in the index.
        final String path = this.findPath(this.paths, id);
        final String maskPath = this.findPath(this.maskPaths, id);
        if (path == null) {
            return null;
        }
        try {
            if (maskPath == null) {
                image = this.loadImage(path);
                if (id == 150 || id == 157) {
                    image = DrawUtil.replaceColor(image, 16777215);
                }
            }
            else {
                // readBytes yields null on any read failure, and that null is passed on to
                // createMaskedImage.
                final byte[] imageBytes = this.readBytes(path);
                final byte[] maskBytes = DrawUtil.readResource(maskPath);
                image = DrawUtil.createMaskedImage(imageBytes, maskBytes);
            }
            // Only an image built without an exception reaches the cache.
            this.cache.put(id, image);
            return image;
        }
        catch (Exception ex) {
            // On any failure the plain image is loaded again, uncached and without mask or color
            // change. If that throws IOException, whatever image was built before the failure is
            // returned, possibly null.
            try {
                return this.loadImage(path);
            }
            catch (IOException ioe) {
                return image;
            }
        }
    }

    public final byte[] getBytes(final int id) {
        // Unlike getImage, nothing here is cached, so each call reads the bytes again.
        final String path = this.findPath(this.paths, id);
        if (path == null) {
            return null;
        }
        if (this.pack.contains(path)) {
            return this.pack.readBytes(path);
        }
        return DrawUtil.readFile(toBinaryPath(path));
    }

    /**
     * Binary search over ascending ids that also tests both ends each pass. The same index serves
     * paths and maskPaths.
     */
    private String findPath(final String[] table, final int id) {
        int low = 0;
        int high = this.ids.length - 1;
        while (low <= high) {
            if (this.ids[low] == id) {
                return table[low];
            }
            if (this.ids[high] == id) {
                return table[high];
            }
            // The shift binds looser than the addition, so this is (low + high) / 2.
            final int middle = low + high >> 1;
            if (this.ids[middle] == id) {
                return table[middle];
            }
            if (this.ids[middle] > id) {
                high = middle - 1;
                continue;
            }
            low = middle + 1;
        }
        return null;
    }
}
