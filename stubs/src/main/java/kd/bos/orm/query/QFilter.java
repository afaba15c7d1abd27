/* Stand-in for the platform: a query condition (property, operator, value) with and/or chains,
 * evaluated on stored records through dotted paths (base data and entry rows). */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.InMemoryStore;

public class QFilter {
    public static final String equals = "=";
    public static final String in = "in";
    public static final String not_in = "not in";
    public static final String like = "like";
    public static final String is_null = "is null";
    public static final String is_notnull = "is not null";
    private static final Pattern CONSTANT = Pattern.compile("\\s*(\\d+)\\s*(==|=|!=|<>)\\s*(\\d+)\\s*");

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();
    private Boolean constant;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
        if (property.matches("\\d+")) {
            // A number literal on the left ("1", "!=", 1) is a constant condition.
            constant = matchAny(List.of(property));
        }
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    /** The constant conditions the code writes, such as "1=0", "1 != 1" or "1 == 1". */
    public static QFilter of(String expression, Object... params) {
        Matcher m = CONSTANT.matcher(expression);
        // Only a comparison of two whole numbers gets past this check; any other expression
        // throws, and params are never read. The platform's QFilter.of, by contrast, takes general
        // filter expressions whose ? placeholders are filled from params.
        if (!m.matches()) {
            throw new IllegalArgumentException("Unsupported filter expression: " + expression);
        }
        QFilter filter = new QFilter(expression, "=", null);
        boolean same = m.group(1).equals(m.group(3));
        filter.constant = m.group(2).contains("=") && !m.group(2).startsWith("!") ? same : !same;
        return filter;
    }

    public QFilter and(QFilter other) {
        nests.add(new Object[]{Boolean.TRUE, other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[]{Boolean.FALSE, other});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Whether the record passes; rows maps an entry name to the one row a query row stands for. */
    public boolean test(DynamicObject obj, Map<String, DynamicObject> rows) {
        boolean result = constant != null ? constant : matchAny(InMemoryStore.values(obj, property, rows));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(obj, rows);
            result = (Boolean) nest[0] ? result && next : result || next;
        }
        return result;
    }

    private boolean matchAny(List<Object> found) {
        boolean negative = "!=".equals(cp) || "<>".equals(cp) || "not in".equals(cp) || "is null".equals(cp);
        for (Object v : found) {
            if (match(v)) {
                return !negative;
            }
        }
        return negative;
    }

    /** For negative operators this tells the positive test (equal, in, not null). */
    private boolean match(Object v) {
        switch (cp) {
            case "=": case "!=": case "<>":
                return same(v, value);
            case "in": case "not in":
                for (Object item : items(value)) {
                    if (same(v, item)) {
                        return true;
                    }
                }
                return false;
            case "like":
                String regex = Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return v != null && v.toString().matches(regex);
            case "is null": case "is not null":
                return v != null && !"".equals(v);
            case ">": return compare(v, value) > 0;
            case ">=": return compare(v, value) >= 0;
            case "<": return compare(v, value) < 0;
            case "<=": return compare(v, value) <= 0;
            default: throw new IllegalArgumentException("Unsupported operator " + cp);
        }
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().toList();
        }
        return value == null ? List.of() : List.of(value);
    }

    static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            // an empty value is the empty text, or 0 as an empty base data id is stored
            return a == b || "".equals(a) || "".equals(b) || isZero(a) || isZero(b);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return truth(a) == truth(b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y) == 0;
        }
        return a.toString().equals(b.toString());
    }

    private static boolean isZero(Object v) {
        return v instanceof Number && number(v).signum() == 0;
    }

    private static boolean truth(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        return v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?") ? new BigDecimal((String) v) : null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    /** Orders two stored values (numbers, dates, then text). */
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return ((Comparable) a.toString()).compareTo(b.toString());
    }

    @Override
    public String toString() {
        return constant != null ? property : property + " " + cp + " " + value + (nests.isEmpty() ? "" : " +" + nests.size());
    }
}
