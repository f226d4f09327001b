// Part of the replacement for the SmartFox 2X client: the line format it speaks with the chat
// server (stubs/host/com/ralvanex/chatserver/ChatServer.java). One message per line, fields split
// by tabs, each field with '%', tab, CR and LF written as %25, %09, %0D, %0A. A data object is one
// field holding the escaped line "key<TAB>type<TAB>value..." (type s, l, i, b, d or o for a nested one).
package sfs2x.client.core;

import com.smartfoxserver.v2.entities.data.SFSObject;

public final class Wire {
    private Wire() {}

    public static String escape(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '%': b.append("%25"); break;
                case '\t': b.append("%09"); break;
                case '\n': b.append("%0A"); break;
                case '\r': b.append("%0D"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    public static String unescape(String s) {
        if (s.indexOf('%') < 0) return s;
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                b.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else b.append(c);
        }
        return b.toString();
    }

    /** One line (without its newline) of the given fields: Strings, Booleans (1/0), numbers, SFSObjects. */
    public static String line(Object... fields) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) b.append('\t');
            Object f = fields[i];
            if (f instanceof SFSObject) b.append(escape(encode((SFSObject) f)));
            else if (f instanceof Boolean) b.append((Boolean) f ? "1" : "0");
            else b.append(escape(f == null ? "" : f.toString()));
        }
        return b.toString();
    }

    public static String[] split(String line) {
        String[] f = line.split("\t", -1);
        for (int i = 0; i < f.length; i++) f[i] = unescape(f[i]);
        return f;
    }

    public static String encode(SFSObject o) {
        StringBuilder b = new StringBuilder();
        for (String k : o.getKeys()) {
            Object v = o.get(k);
            String t = v instanceof String ? "s" : v instanceof Long ? "l" : v instanceof Integer ? "i"
                    : v instanceof Boolean ? "b" : v instanceof Double ? "d" : v instanceof SFSObject ? "o" : null;
            if (t == null) continue;
            if (b.length() > 0) b.append('\t');
            b.append(escape(k)).append('\t').append(t).append('\t')
             .append(escape(v instanceof SFSObject ? encode((SFSObject) v) : v.toString()));
        }
        return b.toString();
    }

    public static SFSObject decode(String s) {
        SFSObject o = new SFSObject();
        if (s == null || s.isEmpty()) return o;
        String[] f = split(s);
        for (int i = 0; i + 2 < f.length; i += 3) {
            String k = f[i], t = f[i + 1], v = f[i + 2];
            if (t.equals("s")) o.putUtfString(k, v);
            else if (t.equals("l")) o.putLong(k, Long.parseLong(v));
            else if (t.equals("i")) o.putInt(k, Integer.parseInt(v));
            else if (t.equals("b")) o.putBool(k, Boolean.parseBoolean(v));
            else if (t.equals("d")) o.putDouble(k, Double.parseDouble(v));
            else if (t.equals("o")) o.putSFSObject(k, decode(v));
        }
        return o;
    }
}
