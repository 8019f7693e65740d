/*
 * Loads an Animation's images from ImageCache, once. In single-image mode it loads one image by
 * imageId. Otherwise it loads each id in imageIds and treats the images as stacked vertically. It
 * then maps each module's vertical position in the frame data to the image that holds it, together
 * with that image's top. Masked images are built from raw bytes plus a mask resource rather than
 * taken from the cache. Any exception leaves the animation unloaded, so a later load call tries
 * again.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Image;

public final class SpriteImageLoader {
    public int sequence;
    public String name;
    /**
     * When true, imageId and maskName are used; otherwise the parallel arrays imageIds and
     * maskNames are used.
     */
    boolean singleImage = true;
    short imageId;
    String maskName;
    public short[] imageIds;
    public String[] maskNames;

    public final void load(final Animation animation) {
        if (animation.loaded) {
            return;
        }
        try {
            if (this.singleImage) {
                animation.singleMode = true;
                animation.singleImage = loadImage(this.imageId, this.maskName);
                animation.loaded = animation.singleImage != null;
            }
            else {
                final int length = this.imageIds.length;
                animation.singleMode = false;
                final Image[] images = new Image[length];
                final int[] offsets = new int[length];
                int total = 0;
                for (int i = 0; i < length; ++i) {
                    images[i] = loadImage(this.imageIds[i], this.maskNames[i]);
                    // offsets[i] is the bottom edge of image i in the stack: heights 40, 30 and 50
                    // give offsets 40, 70 and 120. A null image throws here and aborts the whole
                    // load.
                    total += images[i].getHeight();
                    offsets[i] = total;
                }
                animation.images = images;
                final FrameData data = animation.data;
                // Each entry reads its vertical offset from the odd slots of data.positions.
                final int[] moduleRanges = new int[data.sizes.length >> 1];
                for (int j = 0; j < moduleRanges.length; ++j) {
                    final short offset = data.positions[(j << 1) + 1];
                    int low = 0;
                    int high = length - 1;
                    int found;
                    // find the image whose vertical range holds the offset
                    while (true) {
                        if (low > high) {
                            // An offset outside every image maps to index 0.
                            found = 0;
                            break;
                        }
                        // Each pass checks both ends and the middle, then narrows toward the side
                        // that holds the offset and also drops one already-checked index from the
                        // other end.
                        if (containsOffset(offsets, low, offset)) {
                            found = low;
                            break;
                        }
                        if (containsOffset(offsets, high, offset)) {
                            found = high;
                            break;
                        }
                        final int middle = low + high >> 1;
                        if (containsOffset(offsets, middle, offset)) {
                            found = middle;
                            break;
                        }
                        if (offsets[middle] > offset) {
                            high = middle - 1;
                            ++low;
                            continue;
                        }
                        low = middle + 1;
                        --high;
                    }
                    // The index goes in the low 16 bits and the top of that image in the high 16
                    // bits. With the offsets above, offset 85 finds image 2, which is stored as 2
                    // | 70 << 16. Image 0 keeps a top of 0.
                    moduleRanges[j] = found;
                    if (found > 0) {
                        moduleRanges[j] |= offsets[found - 1] << 16;
                    }
                }
                animation.moduleRanges = moduleRanges;
                animation.loaded = true;
            }
        }
        catch (Exception ex) {}
    }

    /**
     * This is true when offset lies in [top, bottom) of image index.
     */
    private static boolean containsOffset(final int[] offsets, final int index, final int offset) {
        int top = 0;
        if (index > 0) {
            top = offsets[index - 1];
        }
        final int bottom = offsets[index];
        return offset >= top && offset < bottom;
    }

    /**
     * With a mask name, the cached image bytes are combined with the mask read from "/" +
     * maskName. Without one, the cached image is returned as is.
     */
    private static Image loadImage(final short id, final String maskName) {
        final ImageCache cache = ImageCache.getInstance();
        if (maskName != null) {
            final String path = new StringBuffer().append("/").append(maskName).toString();
            // getBytes does not use the cache, so a masked image is rebuilt on every call.
            final byte[] imageBytes = cache.getBytes(id);
            final byte[] maskBytes = DrawUtil.readResource(path);
            return DrawUtil.createMaskedImage(imageBytes, maskBytes);
        }
        return cache.getImage(id);
    }
}
