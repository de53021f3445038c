/*
 * Tests single property constraints on plain values rather than resources: each test builds one
 * PropertyConstraint table, checks a few objects against it through ConstraintsFixture.check and
 * compares the sorted violation strings. A trailing "#n" appears only on some kinds of message and
 * then names object n; the others show just the violating value.
 */
package com.lorlevik.alm.ilm.extension.constraints;

import static com.lorlevik.alm.ilm.extension.constraints.ConstraintsFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.thingworx.types.BaseTypes;
import com.thingworx.types.InfoTable;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The rules of property constraints on values that need no resources, through ValidateShapes.
 */
class PropertyRulesTest {

	@BeforeEach
	void start() throws Exception {
		ConstraintsFixture.start();
	}

	@Test
	void presenceAndTypes() throws Exception {
		InfoTable constraints = props(prop("AttributeName", "ID", "ReadOnly", true, "MinCount", 1),
				prop("AttributeName", "Priority", "ValueBaseType", "INTEGER"), prop("AttributeName", "Done", "ValueBaseType", "BOOLEAN"));
		// Object 0 has no ID, yet no presence violation is expected for it; object 1 sets the
		// read-only ID and gives Priority as the string "high".
		assertEquals(Arrays.asList("Actual BaseType STRING does not match expected BaseType INTEGER STRING #1",
				"Trying to overwrite a read-only attribute! 7 #1"),
				check(constraints, obj("Summary", "A", "Priority", 2, "Done", true), obj("ID", "7", "Priority", "high")));
	}

	@Test
	void valueRangesPatternsAndDigits() throws Exception {
		// Priority must lie in 1 to 3 or from 10 upward, the null upper bound leaving the second
		// range open.
		InfoTable constraints = props(prop("AttributeName", "Priority", "ValueRanges", ranges(1.0, 3.0, 10.0, null)),
				prop("AttributeName", "Summary", "Pattern", "A.*"), prop("AttributeName", "Amount", "TotalDigits", 3, "FractionDigits", 1));
		// Traced: Beta breaks the pattern, 1.25 has two decimals against one allowed, the list
		// 12,7 of object 1 fails only on 7, and 1234 has four digits against three; objects 2 and
		// 3 pass.
		assertEquals(Arrays.asList("Input Beta does not match the provided pattern A.* Beta",
				"Number of decimal places 4is greater then allowed 3 1234.0", "Number of decimal places after decimal point 2 is greater then allowed 1 1.25",
				"Submitted value 7.0 does not match the limits of ValueRange or Min/Max values. 7 #1"),
				check(constraints, obj("Priority", 2, "Summary", "Beta", "Amount", 1.25), obj("Priority", list(BaseTypes.INTEGER, 12, 7), "Amount", 1234),
						obj("Priority", 12, "Summary", "Alpha", "Amount", 123), obj("Amount", 1.5)));
	}

	@Test
	void allowedAndRequiredValuesAndCounts() throws Exception {
		InfoTable constraints = props(prop("AttributeName", "State", "AllowedValues", list(BaseTypes.STRING, "Open", "Closed")),
				prop("AttributeName", "Tags", "HasValue", list(BaseTypes.STRING, "a", "b"), "MinCount", 1, "MaxCount", 3));
		// Object 0 gives Gone for State and lacks b among its Tags; object 1 passes; object 2 has
		// Gone in its State list and four Tags against a maximum of 3, the count message showing
		// the first row, a.
		assertEquals(Arrays.asList("Cardinality mismatch. Number of rows was 4, but requested cardinalities were from 1 to 3. a",
				"Value Gone was not found in the submitted list. Gone", "Value Gone was not found in the submitted list. Gone",
				"Value b was not found in the submitted list. b"),
				check(constraints, obj("State", "Gone", "Tags", list(BaseTypes.STRING, "a")), obj("State", "Open", "Tags", list(BaseTypes.STRING, "b", "a")),
						obj("State", list(BaseTypes.STRING, "Open", "Gone"), "Tags", list(BaseTypes.STRING, "a", "b", "c", "d"))));
	}

	@Test
	void valueKinds() throws Exception {
		InfoTable constraints = props(prop("AttributeName", "Parent", "ValueKind", "URN"), prop("AttributeName", "Child", "ValueKind", "Blank"),
				prop("AttributeName", "Values", "ValueKind", "Literal"));
		InfoTable blank = tableOf(obj("id", "1", "Summary", "S"));
		// Object 0 passes all three rules; object 1 fails only on bad, the second entry of its
		// Parent list; object 2 breaks each rule, including Values given as the two-column table
		// blank, which cannot be Literal.
		assertEquals(Arrays.asList("Submitted InfoTable has more then one column, therefore can't be Literal. 1,S #2", "Submitted value is not URN! bad #1",
				"Submitted value is not URN! nope #2", "ValueKind error: submitted object has base type STRING while Blank ValueKind expects InfoTable. x #2"),
				check(constraints, obj("Parent", "P:1", "Child", blank, "Values", list(BaseTypes.STRING, "v")), obj("Parent", list(BaseTypes.STRING, "P:1", "bad")),
						obj("Parent", "nope", "Child", "x", "Values", blank)));
	}

	@Test
	void filterShapeOfAConstraintLeavesObjectsOutOfItsScope() throws Exception {
		InfoTable defects = shapes(shape("PropertyConstraints", props(prop("AttributeName", "Type", "AllowedValues", list(BaseTypes.STRING, "Defect")))));
		// Here the FilterShape sits on the constraint itself: only the Defect object 0 must have
		// Priority, and the Task is left out.
		assertEquals(Collections.singletonList("Trying to verify an attribute that does not exist in the input! Priority #0"),
				check(props(prop("AttributeName", "Priority", "MinCount", 1, "FilterShape", defects)), obj("Type", "Defect"), obj("Type", "Task")));
	}
}
