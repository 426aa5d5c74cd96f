import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads named entries out of a pack. A pack such as "/co.pak" is a folder of that name among
 * the jar's resources, and an entry such as "/bg.mid" is a plain file in it.
 */
public class MapData {
    private final String pack;

    /**
     * The flag is taken for the callers' sake: a folder pack needs no option.
     */
    public MapData(String pack, boolean flag) {
        this.pack = pack;
    }

    /**
     * Called once before any pack opens. Folder packs need no shared setup.
     */
    public static void initialize() {
    }

    /**
     * Returns 0 when the pack holds the entry and -1 when it does not.
     */
    public int findEntry(String name) {
        InputStream in = openEntry(name);
        if (in == null) {
            return -1;
        }
        try {
            in.close();
        } catch (IOException ex) {
        }
        return 0;
    }

    /**
     * Opens the entry as a stream, or returns null when the pack lacks it.
     */
    public InputStream openEntry(String name) {
        return getClass().getResourceAsStream(pack + name);
    }

    /**
     * Returns the entry's bytes, or null when the pack lacks it.
     */
    public byte[] readBytes(String name) {
        InputStream in = openEntry(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Returns the entry as UTF-8 text, or null when the pack lacks it.
     */
    public String readText(String name) {
        byte[] data = readBytes(name);
        if (data == null) {
            return null;
        }
        try {
            return new String(data, "UTF-8");
        } catch (IOException ex) {
            return new String(data);
        }
    }

    /**
     * Returns the entry as an image, or null when the pack lacks it or it is no image.
     */
    public Image loadImage(String name) {
        byte[] data = readBytes(name);
        if (data == null) {
            return null;
        }
        return Image.createImage(data, 0, data.length);
    }
}
