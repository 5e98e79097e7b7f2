// Stands in for the Google Drive v3 REST server: the four calls CGoogleDrive makes (files list, multipart create, media get, delete).
package com.norritix.serge.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CDriveServer implements HttpHandler
{
    private static final Pattern NAME_EQUALS = Pattern.compile("name = '((?:[^'\\\\]|\\\\.)*)'");
    private static final Pattern JSON_NAME = Pattern.compile("\"name\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    public final Map<String, String> mNames = new LinkedHashMap<>();    // id -> name
    public final Map<String, byte[]> mData = new LinkedHashMap<>();     // id -> content
    public String sToken;                                               // when set, the only token accepted
    private HttpServer mServer;
    private int iNextId = 1;

    // Binds 127.0.0.1 on a free port and returns the port
    public int start() throws IOException
    {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this);
        mServer.start();
        return mServer.getAddress().getPort();
    }

    public void stop() { if (mServer != null) mServer.stop(0); }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException
    {
        String sPath = ex.getRequestURI().getPath(), sMethod = ex.getRequestMethod();
        String sQuery = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
        byte[] abBody = Read(ex.getRequestBody());
        String sAuth = ex.getRequestHeaders().getFirst("Authorization");
        // Any token after "Bearer " passes unless sToken is set; Google Drive instead rejects
        // tokens it did not issue.
        if (sAuth == null || !sAuth.startsWith("Bearer ") || (sToken != null && !sAuth.equals("Bearer " + sToken))) { Send(ex, 401, "{}".getBytes("UTF-8")); return; }
        String sId = sPath.startsWith("/drive/v3/files/") ? sPath.substring(16) : null;
        if (sPath.equals("/drive/v3/files") && sMethod.equals("GET"))
        {
            String q = "";
            for (String s : sQuery.split("&")) if (s.startsWith("q=")) q = URLDecoder.decode(s.substring(2), "UTF-8");
            Matcher m = NAME_EQUALS.matcher(q);
            // Only a name = '...' term of q filters the list. Other terms are ignored here,
            // whereas Drive applies every term of the query.
            String sName = m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;     // no name: every file
            StringBuilder sb = new StringBuilder("{\"files\":[");
            for (Map.Entry<String, String> e : mNames.entrySet())
            {
                if (sName != null && !e.getValue().equals(sName)) continue;
                if (sb.charAt(sb.length() - 1) == '}') sb.append(',');
                sb.append("{\"id\":\"").append(e.getKey()).append("\",\"name\":\"").append(e.getValue().replace("\\", "\\\\").replace("\"", "\\\"")).append("\"}");
            }
            // The list carries only the id and name of each match and is never paged. Drive's
            // response also holds kind and can split results with nextPageToken.
            Send(ex, 200, sb.append("]}").toString().getBytes("UTF-8"));
        }
        else if (sPath.equals("/upload/drive/v3/files") && sMethod.equals("POST") && sQuery.contains("uploadType=multipart"))
        {
            String sType = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] abSep = ("--" + sType.substring(sType.indexOf("boundary=") + 9)).getBytes("UTF-8");
            int a = Find(abBody, abSep, 0), b = Find(abBody, abSep, a + 1), c = Find(abBody, abSep, b + 1);
            Matcher m = JSON_NAME.matcher(c < 0 ? "" : new String(abBody, a, b - a, "UTF-8"));
            if (!m.find()) { Send(ex, 400, "{}".getBytes("UTF-8")); return; }
            int d = Find(abBody, "\r\n\r\n".getBytes("UTF-8"), b) + 4;
            String sName = m.group(1).replaceAll("\\\\(.)", "$1"), sNew = String.valueOf(iNextId++);
            byte[] abData = new byte[Math.max(0, c - 2 - d)];
            System.arraycopy(abBody, d, abData, 0, abData.length);
            mNames.put(sNew, sName);
            mData.put(sNew, abData);
            Send(ex, 200, ("{\"id\":\"" + sNew + "\",\"name\":\"" + m.group(1) + "\"}").getBytes("UTF-8"));
        }
        else if (sId != null && !mNames.containsKey(sId)) Send(ex, 404, "{}".getBytes("UTF-8"));
        else if (sId != null && sMethod.equals("GET") && sQuery.contains("alt=media"))
        {
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            Send(ex, 200, mData.get(sId));
        }
        else if (sId != null && sMethod.equals("DELETE"))
        {
            mNames.remove(sId);
            mData.remove(sId);
            Send(ex, 204, null);
        }
        else Send(ex, 400, "{}".getBytes("UTF-8"));
    }

    private static byte[] Read(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] ab = new byte[8192];
        for (int n; (n = in.read(ab)) > 0; ) out.write(ab, 0, n);
        return out.toByteArray();
    }

    private static int Find(byte[] ab, byte[] abWhat, int iFrom)
    {
        if (iFrom < 0) return -1;
        outer:
        for (int i = iFrom; i <= ab.length - abWhat.length; i++)
        {
            for (int j = 0; j < abWhat.length; j++) if (ab[i + j] != abWhat[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static void Send(HttpExchange ex, int iCode, byte[] ab) throws IOException
    {
        if (!ex.getResponseHeaders().containsKey("Content-Type")) ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(iCode, ab == null ? -1 : ab.length);
        OutputStream out = ex.getResponseBody();
        if (ab != null) out.write(ab);
        out.close();
    }
}
