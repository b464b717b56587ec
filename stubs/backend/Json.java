// Part of the stand-in for the app's backend, which can't be had here (see BackendServer):
// a tiny JSON reader and writer, so the server runs the same under a plain JVM and Robolectric.
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"unchecked", "rawtypes"})
final class Json {
    private final String s;
    private int i;

    private Json(String s) { this.s = s; }

    /** Objects become LinkedHashMap, arrays ArrayList, integers Long, other numbers Double. */
    static Object parse(String text) {
        Json j = new Json(text);
        Object v = j.value();
        if (j.skip() < text.length()) throw new IllegalArgumentException("trailing text at " + j.i);
        return v;
    }

    private int skip() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        return i;
    }

    private boolean next(char c) {
        if (skip() < s.length() && s.charAt(i) == c) { i++; return true; }
        return false;
    }

    private void expect(char c) {
        if (!next(c)) throw new IllegalArgumentException("expected " + c + " at " + i);
    }

    private Object value() {
        if (next('{')) {
            Map m = new LinkedHashMap();
            if (next('}')) return m;
            do {
                skip();
                String k = string();
                expect(':');
                m.put(k, value());
            } while (next(','));
            expect('}');
            return m;
        }
        if (next('[')) {
            List l = new ArrayList();
            if (next(']')) return l;
            do l.add(value()); while (next(','));
            expect(']');
            return l;
        }
        if (s.charAt(skip()) == '"') return string();
        for (Object w : new Object[]{true, false, null}) {
            if (s.startsWith(String.valueOf(w), i)) { i += String.valueOf(w).length(); return w; }
        }
        int st = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
        String num = s.substring(st, i);
        if (num.isEmpty()) throw new IllegalArgumentException("bad value at " + st);
        return num.matches("-?\\d{1,18}") ? (Object) Long.valueOf(num) : Double.valueOf(num);
    }

    private String string() {
        expect('"');
        StringBuilder b = new StringBuilder();
        for (char c; (c = s.charAt(i++)) != '"'; ) {
            if (c != '\\') { b.append(c); continue; }
            c = s.charAt(i++);
            if (c == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
            else b.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
        }
        return b.toString();
    }

    static String write(Object o) {
        StringBuilder b = new StringBuilder();
        write(b, o);
        return b.toString();
    }

    private static void write(StringBuilder b, Object o) {
        if (o instanceof Map || o instanceof List) {
            boolean map = o instanceof Map;
            b.append(map ? '{' : '[');
            for (Object e : map ? ((Map) o).entrySet() : (List) o) {
                if (b.charAt(b.length() - 1) != (map ? '{' : '[')) b.append(',');
                if (map) {
                    quote(b, String.valueOf(((Map.Entry) e).getKey()));
                    b.append(':');
                    e = ((Map.Entry) e).getValue();
                }
                write(b, e);
            }
            b.append(map ? '}' : ']');
        } else if (o instanceof Double && (Double) o == Math.rint((Double) o) && Math.abs((Double) o) < 1e15) {
            b.append(((Double) o).longValue());
        } else if (o == null || o instanceof Number || o instanceof Boolean) {
            b.append(o);
        } else {
            quote(b, o.toString());
        }
    }

    private static void quote(StringBuilder b, String v) {
        b.append('"');
        for (char c : v.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        b.append('"');
    }
}
