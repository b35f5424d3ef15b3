package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Stand-in for the app's cell (word list) server, which cannot be had here. It offers the cell files
 * kept under LocalServer.root/cells/, one file a cell named by its server guid (the cell text the
 * engine reads: "#name X", "#guid N", ... then word lines). /t15 answers the list of those cells,
 * one "name|address|guid" line each, the address being /t15?wid=GUID on this server; /t15?wid=GUID
 * answers that cell's file, or "false|message" when there is none.
 */
public final class WordDataEndpoints {
    private WordDataEndpoints() {
    }

    static void register() {
        LocalServer.handle("/t15", WordDataEndpoints::cells);
    }

    private static void cells(HttpExchange e) throws IOException {
        if (!e.getRequestURI().getPath().equals("/t15")) {
            LocalServer.reply(e, 404, new byte[0]);
            return;
        }
        String wid = LocalServer.fields(e.getRequestURI().getRawQuery()).get("wid");
        File folder = new File(LocalServer.root, "cells");
        if (wid != null) {
            File cell = new File(folder, wid);
            if (wid.matches("\\d+") && cell.isFile()) {
                LocalServer.reply(e, 200, Files.readAllBytes(cell.toPath()));
            } else {
                LocalServer.reply(e, "false|This cell is not on the server.");
            }
            return;
        }
        StringBuilder list = new StringBuilder();
        String[] names = folder.list();
        if (names != null) {
            Arrays.sort(names);
            for (String guid : names) {
                if (!guid.matches("\\d+")) {
                    continue;
                }
                String name = guid;
                for (String line : new String(Files.readAllBytes(new File(folder, guid).toPath()),
                        StandardCharsets.UTF_8).split("\r?\n")) {
                    if (line.startsWith("#name")) {
                        name = line.substring(5).trim();
                    }
                }
                list.append(name).append('|').append("http://").append(e.getRequestHeaders().getFirst("Host"))
                        .append("/t15?wid=").append(guid).append('|').append(guid).append("\r\n");
            }
        }
        LocalServer.reply(e, list.toString());
    }
}
