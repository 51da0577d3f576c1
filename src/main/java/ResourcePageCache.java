/*
 * Loads numbered resources stored in page files on the classpath. The bits of id above 10 pick a
 * page, and the low 10 bits pick an entry in it. selectPage reads a page's entry sizes, flags and
 * data block into fields and keeps them until a different page is requested. Entries are found by
 * adding up the sizes before them and are returned as byte copies, streams or images. currentPage
 * is static while the page contents belong to each instance.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourcePageCache {
    /**
     * Byte length of each entry in the loaded page, indexed by the low 10 bits of an id.
     */
    public int[] sizes;
    public byte[] flags;
    public byte[] data;
    /**
     * Set true by openPage; when true, entries are cut out of data, otherwise each entry is read
     * from its own part file.
     */
    public boolean inMemory;
    public boolean hasExtra;

    /**
     * -1 means no page is loaded; page 0 is never loaded because selectPage returns early for it.
     */
    public static int currentPage = -1;

    private static StringBuffer pathBuilder = new StringBuffer(8);

    public final Image loadImage(int id, byte[] resData) {
        selectPage(id);
        int index = id & 0x3FF;
        byte[] bytes = pageData(index);
        int offset = offsetOf(index);
        // When inMemory is true, bytes is the page's shared data array, so both patchBytes calls
        // act on the cached page itself.
        ResourceLoader.patchBytes(bytes, offset, resData);
        Image image = ResourceLoader.createImage(bytes, offset, sizes[index]);
        ResourceLoader.patchBytes(bytes, offset, resData);
        return image;
    }

    public final byte[] loadBytes(int id) {
        selectPage(id);
        int index = id & 0x3FF;
        // Always a new array, so callers may modify it without affecting the page.
        byte[] bytes = new byte[sizes[index]];
        if(inMemory) {
            System.arraycopy(data, offsetOf(index), bytes, 0, bytes.length);
        } else {
            readPageInto(index, bytes);
        }

        return bytes;
    }

    private void readPageInto(int page, byte[] dst) {
        // Reads the whole entry from a file of the form /RP{page}part{index}.rp; any read error
        // becomes a RuntimeException.
        DataInputStream in = openResource(pathFor(currentPage, page));
        try {
            in.readFully(dst, 0, dst.length);
        } catch(Exception ex) {
            throw new RuntimeException(ex.toString());
        } finally {
            try {
                in.close();
            } catch(Exception ignored) {

            }
        }

    }

    public final DataInputStream openStream(int id) {
        selectPage(id);
        int index = id & 0x3FF;
        return ResourceLoader.wrapStream(pageData(index), offsetOf(index), sizes[index]);
    }

    private int offsetOf(int id) {
        selectPage(id);
        int index = id & 0x3FF;
        // Sums the sizes of all earlier entries; for example, sizes {100, 40, 60} give index 2 an
        // offset of 140. It stays 0 when entries are separate files.
        int offset = 0;
        if(inMemory) {
            int start = index;
            while(--start >= 0) {
                offset += sizes[start];
            }
        }

        return offset;
    }

    private byte[] pageData(int id) {
        selectPage(id);
        // Returns the shared page array in memory mode, otherwise a newly read copy of the entry.
        return inMemory ? data : loadBytes(id);
    }
    private void selectPage(int id) {
        int page;
        if((page = id >> 10) == 0 || page == currentPage) return;

        reset();
        if(page > 0) {
            DataInputStream in;
            try {
                if((in = openPage(page)) != null) {
                    parsePage(in);
                    in.close();
                }
            } catch(Exception ignored) {
            }
            // Set even when the open or parse failed, so a missing page is not retried until
            // another page is selected.
            currentPage = page;
        }
    }

    private boolean parsePage(DataInputStream in) {
        reset();
        currentPage = 0;

        boolean result;
        try {
            // Entry sizes are stored as 2 or 4 bytes, chosen by the low bit of the header
            int width = 1 + (in.read() & 1) << 1;
            char count = in.readChar();
            byte[] buf = new byte[width * count];
            in.readFully(buf);
            int pos = 0;
            sizes = new int[count];

            int i;
            for(int entry = 0; entry < count; ++entry) {
                for(i = width - 1; i >= 0; --i) {
                    // Big-endian; with width 2, the bytes 1 and 44 give 1<<8 | 44 = 300.
                    sizes[entry] |= (buf[pos++] & 255) << (i << 3);
                }
            }

            flags = new byte[count];
            in.readFully(flags);
            if(hasExtra) {
                // When hasExtra is set, an int length followed by that many bytes of concatenated
                // entry data comes next.
                data = new byte[in.readInt()];
                in.readFully(data);
            }

            result = true;
        } catch(Exception ex) {
            // Any failure clears all page fields, so a partly read page is never left in place.
            reset();
            result = false;
        }

        return result;
    }

    public final void reset() {
        flags = null;
        sizes = null;
        data = null;
        currentPage = -1;
    }

    private DataInputStream openResource(String path) {
        InputStream in;
        // Returns null when the resource is not found.
        return (in = getClass().getResourceAsStream(path)) != null ? new DataInputStream(in) : null;
    }

    private DataInputStream openPage(int page) {
        // Every page opened here is treated as one file with all its entries in memory.
        inMemory = true;
        hasExtra = true;
        return openResource(pathFor(page, -1));
    }

    private String pathFor(int page, int part) {
        return buildPath(page, part, null);
    }

    /**
     * Builds /RP{page}.{ext}, or /RP{page}part{part}.{ext} when part is not -1, with rp as the
     * default extension; the numbers are written by BaseScreen.appendInt into one static buffer.
     */
    private static String buildPath(int page, int part, String extension) {
        pathBuilder.setLength(0);
        pathBuilder.append('/');
        pathBuilder.append("RP");
        BaseScreen.appendInt(pathBuilder, page);
        if(part != -1) {
            pathBuilder.append("part");
            BaseScreen.appendInt(pathBuilder, part);
        }

        pathBuilder.append('.');
        pathBuilder.append(extension != null ? extension : "rp");
        return pathBuilder.toString();
    }
}
