/*
 * Tests the services of the constraints shape by calling them by name on Things set up through
 * ConstraintsFixture, which starts the platform and creates the Thing "Validator" before each
 * test. Most tests build shape rows of property, expression, pair or filter constraints, run
 * ValidateShapes on a list of objects and compare the sorted violation strings, where a trailing
 * "#n" names the object at index n. One test checks that GetResourceConstraints returns what the
 * Thing's own implementing service gives, and one checks the errors thrown for malformed
 * constraints.
 */
package com.lorlevik.alm.ilm.extension.constraints;

import static com.lorlevik.alm.ilm.extension.constraints.ConstraintsFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.thingworx.system.managers.ThingManager;
import com.thingworx.things.Thing;
import com.thingworx.types.BaseTypes;
import com.thingworx.types.InfoTable;
import com.thingworx.types.collections.ValueCollection;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The services of the constraints shape, called by name on Things that implement it.
 */
class ConstrainableServiceProviderTest {

	/**
	 * The platform start and the creation of "Validator" run again before every test, not once for
	 * the class.
	 */
	@BeforeEach
	void start() throws Exception {
		ConstraintsFixture.start();
	}

	/**
	 * Builds an ExpressionConstraint row whose operands are the given shapes gathered into one
	 * Shape table; "Not" accepts exactly one operand, as the last test shows.
	 */
	private static ValueCollection expression(String operator, ValueCollection... operands) {
		return row("ExpressionConstraint", "OperatorType", operator, "OperandShapes", shapes(operands));
	}

	/**
	 * Always compares attribute Start as the left operand with End as the right one, so the pair
	 * tests only vary the operator.
	 */
	private static ValueCollection pair(String operator) {
		return row("PairConstraint", "OperatorType", operator, "AttributeName1", "Start", "AttributeName2", "End");
	}

	@Test
	void validateShapesReportsObjectsBreakingPropertyConstraints() throws Exception {
		// Object 0 passes both rules, object 1 lacks Summary although MinCount is 1, and object 2
		// has Priority 7, outside the range 1 to 5.
		List<ValueCollection> objects = Arrays.asList(obj("Summary", "Crash", "Priority", 2), obj("Priority", 3), obj("Summary", "Slow", "Priority", 7));
		// The strings are sorted, so the range message comes before the missing-attribute one; the
		// text after each message is the first row of the violating value.
		assertEquals(Arrays.asList("Submitted value 7.0 does not match the limits of ValueRange or Min/Max values. 7 #2",
				"Trying to verify an attribute that does not exist in the input! Summary #1"),
				violations(objects, shape("PropertyConstraints", props(prop("AttributeName", "Summary", "MinCount", 1),
						prop("AttributeName", "Priority", "ValueRanges", ranges(1.0, 5.0))))));
	}

	@Test
	void validateShapesCombinesShapesByExpressions() throws Exception {
		ValueCollection priority = prop("AttributeName", "Priority", "ValueRanges", ranges(1.0, 3.0));
		ValueCollection summary = prop("AttributeName", "Summary", "Pattern", "A.*");
		ValueCollection p = shape("PropertyConstraints", props(priority));
		ValueCollection s = shape("PropertyConstraints", props(summary));
		InfoTable expressions = table("ExpressionConstraint", expression("And", p, s), expression("Or", p, s), expression("Xor", p, s),
				expression("Not", s), expression("ClosedShape", shape("PropertyConstraints", props(priority, summary))));
		// With p meaning Priority within 1 to 3 and s meaning Summary matching A.*, p and s are
		// true,true for #0, true,false for #1, false,false for #2 and true,true for #3, which also
		// carries Owner, a field neither shape names.
		List<ValueCollection> objects = Arrays.asList(obj("Summary", "Alpha", "Priority", 2), obj("Summary", "Beta", "Priority", 2),
				obj("Summary", "Beta", "Priority", 5), obj("Summary", "Alpha", "Priority", 3, "Owner", "Ann"));
		// So And fails on #1 and #2, Or only on #2, Xor where p equals s (#0, #2, #3), Not s where
		// s holds (#0, #3), and ClosedShape only on #3 because of Owner.
		assertEquals(Arrays.asList("'And' constraint violated #1", "'And' constraint violated #2", "'Closed Shape' constraint violated Owner #3",
				"'Not' constraint violated #0", "'Not' constraint violated #3", "'Or' constraint violated #2",
				"'Xor' constraint violated #0", "'Xor' constraint violated #2", "'Xor' constraint violated #3"),
				violations(objects, shape("ExpressionConstraints", expressions)));
	}

	@Test
	void validateShapesComparesPairsOfAttributes() throws Exception {
		// Start against End is 1 below 2, 2 equal to 2 and 3 above 2.
		List<ValueCollection> objects = Arrays.asList(obj("Start", 1, "End", 2), obj("Start", 2, "End", 2), obj("Start", 3, "End", 2));
		// '==' fails on 1,2 and 3,2, '!=' on 2,2, '<' on 2,2 and 3,2, and '<=' on 3,2; these
		// messages show both values but no object index.
		assertEquals(Arrays.asList("Left operand is equal to right operand. 2,2",
				"Left operand is not equal to right operand. 1,2", "Left operand is not equal to right operand. 3,2",
				"Left operand is not less then or equal to right operand. 3,2",
				"Left operand is not less then right operand. 2,2", "Left operand is not less then right operand. 3,2"),
				violations(objects, shape("PairConstraints", table("PairConstraint", pair("=="), pair("!="), pair("<"), pair("<=")))));
		// With a null on just one side '!=' reports nothing, while two nulls give a message of
		// their own.
		assertEquals(Arrays.asList("Both operands are 'null'. null,null"),
				violations(Arrays.asList(obj("Start", 1, "End", null), obj("Start", null, "End", null)), shape("PairConstraints", table("PairConstraint", pair("!=")))));
	}

	@Test
	void validateShapesChecksOnlyTheObjectsItsFilterShapeKeeps() throws Exception {
		ValueCollection defects = shape("PropertyConstraints", props(prop("AttributeName", "Type", "AllowedValues", list(BaseTypes.STRING, "Defect"))));
		// The FilterShape keeps only objects whose Type is Defect, so the Task at #2 is never
		// checked and only #1, a Defect without Priority, is reported.
		List<ValueCollection> objects = Arrays.asList(obj("Type", "Defect", "Priority", 1), obj("Type", "Defect"), obj("Type", "Task"));
		assertEquals(Arrays.asList("Trying to verify an attribute that does not exist in the input! Priority #1"),
				violations(objects, shape("FilterShape", shapes(defects), "PropertyConstraints", props(prop("AttributeName", "Priority", "MinCount", 1)))));
	}

	@Test
	void getResourceConstraintsHandsOverToTheThingsOwnService() throws Exception {
		Thing provider = constrainable("Provider", "Test.ItemConstraintsThingTemplate");
		ValueCollection params = new ValueCollection();
		params.SetInfoTableValue("objects", tableOf(obj("id", "1"), obj("id", "2")));
		// The query goes in with base type QUERY and extraParams as JSON, the types
		// GetItemConstraintsImpl declares for them.
		params.SetValue("query", new JSONObject("{\"filters\": {\"type\": \"EQ\", \"fieldName\": \"id\", \"value\": \"1\"}}"), BaseTypes.QUERY);
		params.SetJSONValue("extraParams", new JSONObject("{\"$top\": 1}"));
		InfoTable result = provider.processServiceRequest("GetResourceConstraints", params);
		// The expected row is the one ItemConstraintsThing.GetItemConstraintsImpl builds: the row
		// count of objects, then query and extraParams as strings.
		assertEquals(Arrays.asList(obj("objects", 2, "query", "{\"filters\":{\"fieldName\":\"id\",\"type\":\"EQ\",\"value\":\"1\"}}",
				"extraParams", "{\"$top\":1}")), result.getRows());
		// Validator is a GenericThing, and the same call on it must give a table with neither rows
		// nor fields.
		InfoTable none = ThingManager.getInstance().getEntity("Validator").processServiceRequest("GetResourceConstraints", params);
		assertEquals(0, none.getRowCount() + none.getFieldCount());
	}

	@Test
	void malformedShapesAreRefused() throws Exception {
		List<ValueCollection> objects = Arrays.asList(obj("Summary", "A"), obj("Summary", "B"));
		ValueCollection s = shape("PropertyConstraints", props(prop("AttributeName", "Summary")));
		// 'Nand' is not among the expression operators, so validation throws
		// IllegalArgumentException instead of reporting violations.
		assertEquals("Invalid operator in ExpressionConstraint", assertThrows(IllegalArgumentException.class,
				() -> violations(objects, shape("ExpressionConstraints", table("ExpressionConstraint", expression("Nand", s))))).getMessage());
		// 'Not' takes one included shape; two give this message with the count.
		assertEquals("This expression constraint can't have more then one included shape, currently has 2!", assertThrows(IllegalArgumentException.class,
				() -> violations(objects, shape("ExpressionConstraints", table("ExpressionConstraint", expression("Not", s, s))))).getMessage());
		// '>' is refused although '<' and '<=' are accepted in the pair test.
		assertEquals("Unknown operator!", assertThrows(IllegalArgumentException.class,
				() -> violations(objects, shape("PairConstraints", table("PairConstraint", pair(">"))))).getMessage());
	}
}
