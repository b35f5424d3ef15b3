package server;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the theme and skin store servers, which cannot be had here. When registered it makes
 * its store under LocalServer.root/store: theme packages (theme/NAME.bdt, a zip of the thumbnail
 * info.ini, the background settings bg.ini and the background picture bg.png, one plain colour each)
 * and skin files (skin/NAME.bds, a zip of the shipped keyboard skin src/main/assets/skin/port and
 * land, keymaps in port/ and land/ and the rest in their active/ folders, its key faces tinted, with
 * its header installer.txt and thumbnail info.ini),
 * each with a thumbnail and a detail picture in img/ and a line of description in NAME.txt. /t21
 * answers the theme index and /t19 the skin index: XML built from the files in the store, at most as
 * many entries as the query's number asks; /store/ serves the files and counts each package
 * download, which the index reports.
 */
public final class ThemeEndpoints {
    private static File store;
    private static final Map<String, Integer> downloads = new ConcurrentHashMap<>();

    private ThemeEndpoints() {
    }

    static void register() throws IOException {
        store = new File(LocalServer.root, "store");
        new File(store, "img").mkdirs();
        theme("sea", 0x2e86c1, "Deep blue, like the sea");
        theme("forest", 0x239b56, "Green leaves");
        skin("dusk", 0x8e44ad, "Keys in evening violet");
        skin("sand", 0xd4ac0d, "Keys the colour of sand");
        LocalServer.handle("/t21", exchange -> index(exchange, "theme", ".bdt"));
        LocalServer.handle("/t19", exchange -> index(exchange, "skin", ".bds"));
        LocalServer.handle("/store/", ThemeEndpoints::file);
    }

    private static byte[] png(int rgb, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    private static void pictures(String name, int rgb, String desc) throws IOException {
        Files.write(new File(store, "img/" + name + ".png").toPath(), png(rgb, 120, 72));
        Files.write(new File(store, "img/" + name + "1.png").toPath(), png(rgb, 400, 240));
        Files.write(new File(store, name + ".txt").toPath(), desc.getBytes(StandardCharsets.UTF_8));
    }

    /** A theme package: the keyboard's background picture, shown stretched (bg_type 4). */
    private static void theme(String name, int rgb, String desc) throws IOException {
        File dir = new File(store, "theme");
        dir.mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(new File(dir, name + ".bdt").toPath()))) {
            put(zip, "info.ini", png(rgb, 96, 96));
            put(zip, "bg.ini", "[PAN]\r\nbg_type=4\r\n".getBytes(StandardCharsets.US_ASCII));
            put(zip, "bg.png", png(rgb, 640, 384));
        }
        pictures(name, rgb, desc);
    }

    /** A skin file: the shipped skin's port/ and land/ files, the key face pictures tinted with the colour. */
    private static void skin(String name, int rgb, String desc) throws IOException {
        File dir = new File(store, "skin");
        dir.mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(new File(dir, name + ".bds").toPath()))) {
            // the package header (its name first) and the thumbnail the installer keeps beside it
            put(zip, "installer.txt", (name + "\n").getBytes(StandardCharsets.UTF_8));
            put(zip, "info.ini", png(rgb, 96, 96));
            for (String folder : new String[] {"port", "land"}) {
                File[] files = new File("src/main/assets/skin", folder).listFiles();
                Arrays.sort(files);
                for (File f : files) {
                    byte[] data = Files.readAllBytes(f.toPath());
                    if (f.getName().equals("keyface.png")) {
                        data = tint(data, rgb);
                    }
                    // the keymaps sit in the folder, the pictures and their table in its active/ folder
                    boolean keymap = f.getName().matches("k\\d+\\.ini");
                    put(zip, folder + (keymap ? "/" : "/active/") + f.getName(), data);
                }
            }
        }
        pictures(name, rgb, desc);
    }

    /** Keeps each pixel's alpha and brightness, in the given colour. */
    private static byte[] tint(byte[] png, int rgb) throws IOException {
        BufferedImage image = ImageIO.read(new java.io.ByteArrayInputStream(png));
        BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Color c = new Color(rgb);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int p = image.getRGB(x, y);
                int grey = ((p >> 16 & 255) + (p >> 8 & 255) + (p & 255)) / 3;
                out.setRGB(x, y, (p & 0xff000000) | (c.getRed() * grey / 255) << 16
                        | (c.getGreen() * grey / 255) << 8 | c.getBlue() * grey / 255);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "png", bytes);
        return bytes.toByteArray();
    }

    /** The store index of one kind: at most as many entries as the number leading the query. */
    private static void index(HttpExchange exchange, String type, String suffix) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        int max = Integer.parseInt(query == null ? "0" : query.replaceFirst("^(\\d*).*$", "0$1"));
        File[] files = new File(store, type).listFiles((d, n) -> n.endsWith(suffix));
        Arrays.sort(files);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<store>\n");
        xml.append("<domain>http://").append(exchange.getRequestHeaders().getFirst("Host")).append("</domain>\n");
        xml.append("<imgpre>/store/img/</imgpre>\n");
        for (int i = 0; i < files.length && i < max; i++) {
            String name = files[i].getName().substring(0, files[i].getName().length() - suffix.length());
            File thumb = new File(store, "img/" + name + ".png");
            int count = downloads.getOrDefault(type + "/" + files[i].getName(), 0);
            xml.append('<').append(type).append(">\n")
                    .append("<name>").append(name).append("</name>\n")
                    .append("<score>").append(Math.min(5, 3 + count)).append("</score>\n")
                    .append("<uptime>").append(day.format(new Date(files[i].lastModified()))).append("</uptime>\n")
                    .append("<size>").append((files[i].length() + 1023) / 1024).append(" KB</size>\n")
                    .append("<imgtsize>").append(thumb.length()).append("</imgtsize>\n")
                    .append("<imgt>").append(thumb.getName()).append("</imgt>\n")
                    .append("<desc>").append(new String(Files.readAllBytes(new File(store, name + ".txt").toPath()),
                            StandardCharsets.UTF_8)).append("</desc>\n")
                    .append("<down>").append(count).append("</down>\n")
                    .append("<url>/store/").append(type).append('/').append(files[i].getName()).append("</url>\n")
                    .append("<p>").append(name).append("1.png</p>\n")
                    .append("</").append(type).append(">\n");
        }
        xml.append("</store>\n");
        LocalServer.reply(exchange, xml.toString());
    }

    /** A file of the store; a name that leaves the store is not found. */
    private static void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/store/".length());
        File file = new File(store, name);
        if (!file.getCanonicalPath().startsWith(store.getCanonicalPath() + File.separator) || !file.isFile()) {
            LocalServer.reply(exchange, 404, new byte[0]);
            return;
        }
        if (!name.startsWith("img/")) {
            downloads.merge(name, 1, Integer::sum);
        }
        LocalServer.reply(exchange, 200, Files.readAllBytes(file.toPath()));
    }
}
