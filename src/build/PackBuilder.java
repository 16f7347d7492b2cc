import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Builds the game's resource packs from the readable files in src/main/packs (run by the Maven build):
 * p from p.txt (setting id = value), l<n>_0 from l<n>.txt (string id = text), and r1 from r1.txt
 * (entries 0-8 silent MIDI sounds, then one blank PNG of the given size per image entry).
 * A pack is: int total size, int count, count int offsets from the start of the file, the entries.
 */
public class PackBuilder {
    // a MIDI file with one empty track: the silent placeholder sound
    static final byte[] SILENT_MIDI = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
        'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};

    public static void main(String[] args) throws IOException {
        File in = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        ByteArrayOutputStream settings = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(settings);
        for (String line : lines(new File(in, "p.txt"))) {
            data.writeByte(Integer.parseInt(line.substring(0, line.indexOf('='))));
            data.writeUTF(line.substring(line.indexOf('=') + 1));
        }
        write(new File(out, "p"), settings.toByteArray());
        for (int language = 0; new File(in, "l" + language + ".txt").exists(); language++) {
            List<byte[]> entries = new ArrayList<>();
            for (String line : lines(new File(in, "l" + language + ".txt"))) {
                ByteArrayOutputStream entry = new ByteArrayOutputStream();
                new DataOutputStream(entry).writeUTF(line.substring(line.indexOf('=') + 1));
                entries.add(entry.toByteArray());
            }
            write(new File(out, "l" + language + "_0"), pack(entries));
        }
        List<byte[]> entries = new ArrayList<>();
        for (int sound = 0; sound < 9; sound++) {
            entries.add(SILENT_MIDI);
        }
        for (String line : lines(new File(in, "r1.txt"))) {
            String[] fields = line.split("#")[0].trim().split("\\s+");
            BufferedImage blank = new BufferedImage(Integer.parseInt(fields[1]), Integer.parseInt(fields[2]), BufferedImage.TYPE_INT_ARGB);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(blank, "png", png);
            entries.add(png.toByteArray());
        }
        write(new File(out, "r1"), pack(entries));
    }

    static List<String> lines(File file) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                lines.add(line);
            }
        }
        return lines;
    }

    static byte[] pack(List<byte[]> entries) throws IOException {
        int offset = 8 + 4 * entries.size();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeInt(offset + entries.stream().mapToInt(e -> e.length).sum());
        data.writeInt(entries.size());
        for (byte[] entry : entries) {
            data.writeInt(offset);
            offset += entry.length;
        }
        for (byte[] entry : entries) {
            data.write(entry);
        }
        return bytes.toByteArray();
    }

    static void write(File file, byte[] bytes) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(bytes);
        }
    }
}
