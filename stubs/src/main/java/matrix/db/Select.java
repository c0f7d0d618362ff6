// Stand-in for the platform: evaluates the selects and where expressions of the stand-in store.
package matrix.db;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class Select {
    private final List<String> tokens = new ArrayList<>();
    private int next;

    private Select(String expression) {
        int i = 0;
        while (i < expression.length()) {
            char c = expression.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            } else if (c == '(' || c == ')') {
                i++;
            } else if (c == '\'' || c == '"') {
                i = expression.indexOf(c, i + 1) + 1;
            } else if ("=!<>".indexOf(c) >= 0) {
                i += i + 1 < expression.length() && expression.charAt(i + 1) == '=' ? 2 : 1;
            } else {
                while (i < expression.length() && !Character.isWhitespace(expression.charAt(i))
                        && "()=!<>'\"".indexOf(expression.charAt(i)) < 0) {
                    i = expression.charAt(i) == '[' ? expression.indexOf(']', i) + 1 : i + 1;
                }
            }
            tokens.add(expression.substring(start, i));
        }
    }

    /** True when the object or relationship matches the where expression; an empty one matches all. */
    public static boolean matches(Map<String, Object> item, String where) {
        if (where == null || where.isBlank()) {
            return true;
        }
        Select parser = new Select(where);
        return parser.or(item);
    }

    private boolean or(Map<String, Object> item) {
        boolean result = and(item);
        while (next < tokens.size() && tokens.get(next).equalsIgnoreCase("or")) {
            next++;
            result = and(item) | result;
        }
        return result;
    }

    private boolean and(Map<String, Object> item) {
        boolean result = primary(item);
        while (next < tokens.size() && tokens.get(next).equalsIgnoreCase("and")) {
            next++;
            result = primary(item) & result;
        }
        return result;
    }

    private boolean primary(Map<String, Object> item) {
        if (tokens.get(next).equals("(")) {
            next++;
            boolean result = or(item);
            next++;
            return result;
        }
        String left = value(item, tokens.get(next++));
        String operator = tokens.get(next++);
        String right = value(null, tokens.get(next++));
        int comparison = compare(left, right);
        switch (operator) {
        case "==":
            return comparison == 0;
        case "!=":
            return comparison != 0;
        case "<":
            return comparison < 0;
        case ">":
            return comparison > 0;
        case "<=":
            return comparison <= 0;
        // Every other operator lands here and is taken as >=, including the platform's pattern
        // operators such as ~~ and match, which are not matched as patterns in this stub.
        default:
            return comparison >= 0;
        }
    }

    /** A quoted token is a value; a bare one is a select on the item, or a value when there is no item. */
    private static String value(Map<String, Object> item, String token) {
        if (token.startsWith("'") || token.startsWith("\"")) {
            return token.substring(1, token.length() - 1);
        }
        if (item == null) {
            return token;
        }
        List<String> values = select(item, token);
        return values.isEmpty() ? "" : values.get(0);
    }

    private static int compare(String left, String right) {
        Date leftDate = date(left);
        Date rightDate = date(right);
        if (leftDate != null && rightDate != null) {
            return leftDate.compareTo(rightDate);
        }
        // Values that are not both dates compare as text here, so "10" sorts before "9", whereas
        // the platform compares integer and real attributes as numbers.
        return left.compareTo(right);
    }

    /** A date of the store's format or of the form yyyy/MM/dd@HH:mm:ss:z, else null. */
    public static Date date(String text) {
        SimpleDateFormat other = new SimpleDateFormat("yyyy/MM/dd@HH:mm:ss:z", Locale.US);
        other.setTimeZone(TimeZone.getTimeZone("GMT"));
        for (SimpleDateFormat format : new SimpleDateFormat[] { Store.dateFormat(), other }) {
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }

    /** All values of the select on an object or relationship of the store. */
    public static List<String> select(Map<String, Object> item, String select) {
        List<String> values = new ArrayList<>();
        if (item == null) {
            return values;
        }
        boolean relationship = item.containsKey("from");
        if (select.isEmpty()) {
            values.add("");
        } else if (select.startsWith("attribute[")) {
            values.add(Store.str(Store.map(item, "attributes"), inside(select)));
        } else if (select.startsWith("interface[")) {
            List<?> interfaces = (List<?>) item.getOrDefault("interfaces", List.of());
            values.add(interfaces.contains(inside(select)) ? "TRUE" : "FALSE");
        } else if (select.startsWith("history.")) {
            String event = select.substring(8, select.indexOf('['));
            for (Map<String, Object> entry : Store.list(item, "history")) {
                if (event.equals(entry.get("event"))) {
                    values.clear();
                    values.add(event + " - user: " + Store.str(entry, "user") + " time: " + Store.str(entry, "time")
                            + " state: " + Store.str(entry, "state"));
                }
            }
        } else if (select.startsWith("format[")) {
            for (Map<String, Object> file : Store.list(item, "files")) {
                if (inside(select).equals(file.get("format"))) {
                    values.add(Store.str(file, "name"));
                }
            }
        } else if (!relationship && (select.startsWith("from[") || select.startsWith("to["))) {
            String end = select.startsWith("from[") ? "from" : "to";
            String rest = select.substring(select.indexOf("].") + 2);
            for (Map<String, Object> link : Store.list("relationships")) {
                String at = Store.str(link, end);
                if (inside(select).equals(link.get("type"))
                        && (at.equals(item.get("id")) || at.equals(item.get("physicalid")))) {
                    values.addAll(select(link, rest));
                }
            }
        } else if (relationship && (select.startsWith("from.") || select.startsWith("to."))) {
            int dot = select.indexOf('.');
            values.addAll(select(Store.object(Store.str(item, select.substring(0, dot))), select.substring(dot + 1)));
        } else {
            values.add(Store.str(item, select));
        }
        return values;
    }

    private static String inside(String select) {
        return select.substring(select.indexOf('[') + 1, select.indexOf(']'));
    }
}
