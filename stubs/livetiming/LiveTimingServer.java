/*
 * Replacement for the live-timing server, which can't be reached from here. A small HTTP server
 * that answers the two requests KeyFetcher makes, from a plain-text session file that it reads
 * afresh on every request, so that an edit shows at the app's next refresh:
 *   /keyframe.bin                  the keyframe stream, its payloads encrypted with the key below
 *   /reg/getkey/<session key>.asp  that key as hex text, or "none" for any other session key
 * The app reaches it through the JVM's proxy settings http.proxyHost and http.proxyPort.
 *
 * The session file holds one record a line, sent in the file's order ('#' starts a comment):
 *   session <session key> <type>        type 1 race, 2 practice, 3 qualifying; the first record
 *   key <hex>                           the decryption key handed out for the session key
 *   keyframe <number>
 *   row <row> <position>
 *   cell <row> <column> <flag> [<text>] flag 1 to 7 colours the text, of 14 characters at most;
 *                                       no text removes it
 *   comment <text>
 */
package livetiming;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class LiveTimingServer
{
    /**
     * Starts the server on a free loopback port and points this JVM's HTTP proxy settings at it.
     */
    public static HttpServer serve(Path sessionFile) throws IOException
    {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/keyframe.bin", exchange -> reply(exchange, encode(sessionFile)));
        server.createContext("/reg/getkey/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String asked = path.substring("/reg/getkey/".length(), path.length() - ".asp".length());
            String session = null;
            String key = "none";
            for (String[] f : records(sessionFile))
            {
                if (f[0].equals("session"))
                {
                    session = f[1];
                } else if (f[0].equals("key") && asked.equals(session))
                {
                    key = f[1];
                }
            }
            reply(exchange, key.getBytes(StandardCharsets.ISO_8859_1));
        });
        server.start();
        System.setProperty("http.proxyHost", server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    private static void reply(HttpExchange exchange, byte[] body) throws IOException
    {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    private static List<String[]> records(Path sessionFile) throws IOException
    {
        List<String[]> records = new ArrayList<>();
        for (String line : Files.readAllLines(sessionFile, StandardCharsets.UTF_8))
        {
            line = line.replaceAll("#.*", "").trim();
            if (!line.isEmpty())
            {
                String[] first = line.split("\\s+", 2);
                int fields = first[0].equals("cell") ? 5 : first[0].equals("comment") ? 2 : 3;
                records.add(line.split("\\s+", fields));
            }
        }
        return records;
    }

    /** Builds the keyframe stream: two header bytes a record, then its payload. */
    static byte[] encode(Path sessionFile) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Cipher cipher = new Cipher();
        for (String[] f : records(sessionFile))
        {
            switch (f[0])
            {
            case "session":
                // The first payload byte is skipped by the reader; the payload is not encrypted.
                byte[] name = ("\0" + f[1]).getBytes(StandardCharsets.ISO_8859_1);
                header(out, 0, 1, Integer.parseInt(f[2]) | name.length << 3);
                out.write(name);
                break;
            case "key":
                cipher.mask = (int) Long.parseLong(f[1], 16);
                break;
            case "keyframe":
                int number = Integer.parseInt(f[1]);
                header(out, 0, 2, 2 << 3);
                out.write(number & 0xff);
                out.write(number >> 8 & 0xff);
                break;
            case "row":
                header(out, Integer.parseInt(f[1]), 0, Integer.parseInt(f[2]));
                break;
            case "cell":
                byte[] text = (f.length > 4 ? f[4] : "").getBytes(StandardCharsets.ISO_8859_1);
                header(out, Integer.parseInt(f[1]), Integer.parseInt(f[2]),
                        Integer.parseInt(f[3]) | text.length << 3);
                out.write(cipher.encrypt(text));
                break;
            case "comment":
                // A payload holds at most 127 bytes: a byte below 32, a flags byte (bit 0 ends the
                // line, bit 1 clear for UTF-8) and the text, so a long line goes in pieces.
                String rest = f[1];
                do
                {
                    int n = Math.min(rest.length(), 125);
                    while (rest.substring(0, n).getBytes(StandardCharsets.UTF_8).length > 125)
                    {
                        n--;
                    }
                    byte[] piece = rest.substring(0, n).getBytes(StandardCharsets.UTF_8);
                    rest = rest.substring(n);
                    ByteArrayOutputStream payload = new ByteArrayOutputStream();
                    payload.write(0);
                    payload.write(rest.isEmpty() ? 1 : 0);
                    payload.write(piece);
                    header(out, 0, 4, payload.size());
                    out.write(cipher.encrypt(payload.toByteArray()));
                } while (!rest.isEmpty());
                break;
            default:
                throw new IOException("Unknown record " + f[0]);
            }
        }
        return out.toByteArray();
    }

    /**
     * The header: row in bits 0 to 4 of the first byte, type bits 0 to 2 in its bits 5 to 7 and
     * type bit 3 in bit 0 of the second byte, whose bits 1 to 7 hold the seven-bit value.
     */
    private static void header(ByteArrayOutputStream out, int row, int type, int value)
    {
        out.write(row & 0x1f | (type & 7) << 5);
        out.write(type >> 3 & 1 | (value & 0x7f) << 1);
    }

    /** The payload cipher: each byte is XORed with the next low byte of a shift register. */
    private static class Cipher
    {
        int mask;
        int state = 0x55555555;

        byte[] encrypt(byte[] plain)
        {
            byte[] coded = plain.clone();
            for (int i = 0; mask != 0 && i < coded.length; i++)
            {
                state = ((state & 1) != 0 ? mask : 0) ^ (state >>> 1);
                coded[i] ^= state;
            }
            return coded;
        }
    }
}
