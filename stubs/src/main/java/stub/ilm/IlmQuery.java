/*
 * Part of the stand-in for the ILM server behind the connector Thing (see IlmServerConnector).
 */
package stub.ilm;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

/**
 * Reads the text of an ILM query into a condition on an item's values (field name to value, case
 * ignored). Grammar: conditions in parentheses joined by {@code and} / {@code or} (and first), with
 * {@code not(...)}; a condition is {@code field[F]} followed by {@code = > >= < <=} a value,
 * {@code contains "text"}, {@code between <date> and <date>} (dates "MMM dd, yyyy", whole days,
 * ends included) or {@code is empty}, or {@code relationship[ID] using [F]=id}. Values are quoted
 * or run up to the next ')'. The empty text matches every item, {@code ()} none. A condition on a
 * list value holds when it holds for one of its elements.
 */
final class IlmQuery {
	private static final String DATE_FORMAT = "MMM dd, yyyy";

	private final String text;
	private final Set<String> fields;
	private int pos;

	private IlmQuery(String text, Set<String> fields) {
		this.text = text;
		this.fields = fields;
	}

	/** The condition the text states; a field not among the given ones, or bad text, throws. */
	static Predicate<Map<String, Object>> parse(String text, Set<String> fields) {
		IlmQuery query = new IlmQuery(text, fields);
		if (text.trim().isEmpty()) {
			return item -> true;
		}
		Predicate<Map<String, Object>> condition = query.or();
		query.skipSpaces();
		if (query.pos < text.length()) {
			throw query.error();
		}
		return condition;
	}

	private Predicate<Map<String, Object>> or() {
		Predicate<Map<String, Object>> condition = and();
		while (accept("or")) {
			condition = condition.or(and());
		}
		return condition;
	}

	private Predicate<Map<String, Object>> and() {
		Predicate<Map<String, Object>> condition = unary();
		while (accept("and")) {
			condition = condition.and(unary());
		}
		return condition;
	}

	private Predicate<Map<String, Object>> unary() {
		if (accept("not")) {
			return unary().negate();
		}
		if (accept("(")) {
			if (accept(")")) {
				return item -> false;
			}
			Predicate<Map<String, Object>> condition = or();
			expect(")");
			return condition;
		}
		return condition();
	}

	private Predicate<Map<String, Object>> condition() {
		if (accept("relationship[")) {
			for (String token : new String[] { "ID", "]", "using", "[" }) {
				expect(token);
			}
			String field = fieldName();
			expect("=");
			String id = value();
			return item -> any(item.get(field), element -> element.toString().equals(id));
		}
		expect("field[");
		String field = fieldName();
		if (accept("is")) {
			expect("empty");
			return item -> isEmpty(item.get(field));
		}
		if (accept("contains")) {
			String part = value().toLowerCase();
			return item -> any(item.get(field), element -> element.toString().toLowerCase().contains(part));
		}
		if (accept("between")) {
			String[] range = until(')').split("(?i)\\s+and\\s+");
			if (range.length != 2) {
				throw error();
			}
			LocalDate from = date(range[0]);
			LocalDate to = date(range[1]);
			return item -> any(item.get(field), element -> element instanceof DateTime
					&& !((DateTime) element).toLocalDate().isBefore(from) && !((DateTime) element).toLocalDate().isAfter(to));
		}
		for (String operator : new String[] { ">=", "<=", "=", ">", "<" }) {
			if (accept(operator)) {
				String value = value();
				return item -> any(item.get(field), element -> holds(operator, compare(element, value)));
			}
		}
		throw error();
	}

	/** The name inside [...] up to ']', which is consumed; it must be a known field. */
	private String fieldName() {
		String name = until(']').trim();
		expect("]");
		if (!fields.contains(name)) {
			throw new IllegalArgumentException("Unknown field " + name + " in query " + text);
		}
		return name;
	}

	/** A quoted value, or the text up to the next ')'. */
	private String value() {
		skipSpaces();
		if (pos < text.length() && text.charAt(pos) == '"') {
			int end = text.indexOf('"', pos + 1);
			if (end < 0) {
				throw error();
			}
			String value = text.substring(pos + 1, end);
			pos = end + 1;
			return value;
		}
		return until(')').trim();
	}

	private String until(char stop) {
		int end = text.indexOf(stop, pos);
		end = end < 0 ? text.length() : end;
		String part = text.substring(pos, end);
		pos = end;
		return part;
	}

	private boolean accept(String token) {
		skipSpaces();
		if (text.regionMatches(true, pos, token, 0, token.length())) {
			pos += token.length();
			return true;
		}
		return false;
	}

	private void expect(String token) {
		if (!accept(token)) {
			throw error();
		}
	}

	private void skipSpaces() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
	}

	private IllegalArgumentException error() {
		return new IllegalArgumentException("Bad ILM query at " + pos + ": " + text);
	}

	private static boolean any(Object value, Predicate<Object> test) {
		if (value instanceof Collection) {
			return ((Collection<?>) value).stream().anyMatch(test);
		}
		return value != null && test.test(value);
	}

	private static boolean isEmpty(Object value) {
		return value == null || (value instanceof Collection ? ((Collection<?>) value).isEmpty() : value.toString().isEmpty());
	}

	/** Dates by day, logical values by their text, numbers (also numeric text) by value, other text exactly. */
	private static int compare(Object value, String literal) {
		if (value instanceof DateTime) {
			return ((DateTime) value).toLocalDate().compareTo(date(literal));
		}
		if (value instanceof Boolean) {
			return value.toString().equalsIgnoreCase(literal) ? 0 : 1;
		}
		Double number = number(value.toString());
		Double other = number(literal);
		return number != null && other != null ? Double.compare(number, other) : value.toString().compareTo(literal);
	}

	private static boolean holds(String operator, int comparison) {
		return operator.equals("=") ? comparison == 0 : operator.equals(">") ? comparison > 0 : operator.equals(">=") ? comparison >= 0
				: operator.equals("<") ? comparison < 0 : comparison <= 0;
	}

	private static Double number(String text) {
		try {
			return Double.valueOf(text.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static LocalDate date(String text) {
		return DateTimeFormat.forPattern(DATE_FORMAT).parseLocalDate(text.trim().replace("\"", ""));
	}
}
