/*
 * Checks one attribute of an input row against a set of rules read from a single constraint row.
 * The constructor stores that row in the inherited constraint table, then turns each rule field
 * into state. Unset fields disable their checks, and missing cardinality and digit limits get
 * defaults. validate runs the verify steps in a fixed short-circuit order and stops at the first
 * one that returns false. Most failing steps record their reason by replacing the shared
 * validationResult field, and validate returns that field. validate resets the field at the start
 * of every call.
 */
package com.lorlevik.alm.ilm.extension.constraints;

import com.lorlevik.resource.ResourceManager;
import com.thingworx.data.util.InfoTableInstanceFactory;
import com.thingworx.logging.LogUtilities;
import com.thingworx.system.managers.DataShapeManager;
import com.thingworx.types.BaseTypes;
import com.thingworx.types.InfoTable;
import com.thingworx.types.collections.ValueCollection;
import com.thingworx.types.primitives.BlobPrimitive;
import com.thingworx.types.primitives.IPrimitiveType;
import com.thingworx.types.primitives.InfoTablePrimitive;
import com.thingworx.types.primitives.NumberPrimitive;
import com.thingworx.types.primitives.StringPrimitive;

import java.math.BigDecimal;
import java.security.InvalidParameterException;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;

/**
 * One instance holds the rules for exactly one attribute, named attributeName. validate and every
 * verify helper read and overwrite the inherited validationResult field, so state from one step is
 * visible to the steps after it within the same call.
 */
public class PropertyConstraint extends Constraint {

    /**
     * Key looked up in each input row. It is required, and construction fails when the constraint
     * row lacks it.
     */
    private String attributeName;
    /**
     * Rows with optional minimum and maximum bounds. After construction it is never null, only
     * possibly empty, and an empty table turns the range check off.
     */
    private InfoTable valueRanges;
    /**
     * Null means no base-type check. Otherwise it holds the type resolved from the friendly name
     * in the constraint row.
     */
    private BaseTypes expectedBaseType;
    /**
     * Single-column table of permitted values, compared as strings. Null or an empty table
     * disables the check.
     */
    private InfoTable allowedValues;
    /**
     * Single-column table of values that must all appear in the submitted value. Null or an empty
     * table disables the check.
     */
    private InfoTable hasValue;
    /**
     * Defaults to 0 when the constraint row leaves it out, so the attribute is optional.
     */
    private Integer minCardinality;
    /**
     * Defaults to Integer.MAX_VALUE, which checkCardinality treats as no upper limit.
     */
    private Integer maxCardinality;
    /**
     * Regular expression that the whole value must match. Null or an empty string disables the
     * check, and the expression is only compiled during validation.
     */
    private String regExp;
    /**
     * Defaults to Integer.MAX_VALUE, meaning any number of digits.
     */
    private Integer allowedTotalDigits;
    /**
     * Defaults to allowedTotalDigits when absent.
     */
    private Integer allowedFractionDigits;
    /**
     * Defaults to false. When true, the attribute must not appear in the input at all.
     */
    private Boolean readOnly;
    /**
     * Null disables the value-kind check.
     */
    private ValueKind valueKind;
    /**
     * Only the first shape parsed from the filter field is kept. An input row that this shape
     * rejects is not checked any further.
     */
    private Shape filterShape;
    /**
     * Shape that nested or referenced objects must satisfy. It is null when the field is absent or
     * holds a table with no rows.
     */
    private Shape valueShape;

    /**
     * Parsed from the exact strings handled in setValueKind. It selects which checkValueKind
     * method validate uses.
     */
    private static enum ValueKind {
        LITERAL,
        BLANK,
        URN
    }

    /**
     * Expected provider name for URN values. Null disables verifyValueProvider.
     */
    private String valueProvider = null;
    /**
     * Capability that referenced resources must implement. Null disables
     * verifyValueProviderCapability.
     */
    private String valueProviderCapability = null;
    /**
     * Template that referenced resources must implement. Null disables
     * verifyValueProviderTemplate.
     */
    private String valueProviderTemplate = null;
    /**
     * Scratch set of URN strings, cleared and refilled by verifyValueShapeOneField on each call.
     * The HashSet drops duplicates and gives no fixed iteration order.
     */
    private Collection<String> referencesToExternalObjects = new HashSet<>();

    private static final Logger logger = LogUtilities.getInstance().getApplicationLogger(PropertyConstraint.class);

    /**
     * Builds the rules from one constraint row. A null row fails before any table is built. The
     * raw row is kept in a table built from the data shape that returnRepresentingDataShape names,
     * and the parse steps then run in sequence.
     */
    public PropertyConstraint(ValueCollection constraint) throws Exception {
        Objects.requireNonNull(constraint, "Can't build a constraint from 'null'!");
        this.constraint = InfoTableInstanceFactory.createInfoTableFromDataShape(this.returnRepresentingDataShape());
        this.constraint.addRow(constraint);
        // Any failure in a parse step is caught here, whether it is a NullPointerException for a
        // missing name, a ClassCastException for a field of the wrong type or an
        // IllegalArgumentException for a bad value. It is rethrown as a checked Exception with the
        // original as its cause.
        try {
            // This runs first because parseAllowedValues and parseHasValue can record violation
            // rows, and buildViolationRow puts attributeName into them.
            this.attributeName = this.getAttributeName(constraint);
            this.parseValueRanges(constraint);
            // This must come before parseAllowedValues and parseHasValue, since both compare their
            // tables against expectedBaseType.
            this.parseBaseType(constraint);
            this.parseAllowedValues(constraint);
            this.parseHasValue(constraint);
            this.parseCardinality(constraint);
            // The total and fraction limits are parsed together because the fraction default is
            // copied from the total.
            this.parseTotalAndFractionDigits(constraint);
            this.parsePattern(constraint);
            this.parseReadOnly(constraint);
            this.parseValueKind(constraint);
            this.parseValueShape(constraint);
            this.parseFilterShapes(constraint);
            this.parseValueProvider(constraint);
            this.parseValueProviderCapability(constraint);
            this.parseValueProviderTemplate(constraint);
        } catch (Throwable e) {
            // The failure is logged only at debug level. Callers get the wrapped exception and can
            // reach the original through getCause.
            logger.debug("Exception occured! " + e.getMessage());
            throw new Exception(e);
        }
    }

    private void parseValueProviderTemplate(ValueCollection constraint) {
        this.valueProviderTemplate = constraint.getStringValue(ConstraintsUtils.VALUE_PROVIDER_TEMPLATE_FIELD);
    }

    private void parseValueProviderCapability(ValueCollection constraint) {
        this.valueProviderCapability = constraint.getStringValue(ConstraintsUtils.VALUE_CAPABILITY_FIELD);
    }

    /**
     * A null reading leaves the provider check disabled. The capability and template readers above
     * behave the same way.
     */
    private void parseValueProvider(ValueCollection constraint) {
        this.valueProvider = constraint.getStringValue(ConstraintsUtils.VALUE_PROVIDER_FIELD);

    }

    /**
     * A value that is not an InfoTable is ignored and filterShape stays null. This differs from
     * the allowed-values and value-shape fields, which throw on a wrong type.
     */
    private void parseFilterShapes(ValueCollection constraint) throws Exception {
        logger.debug("Constraint : parseFilterShapes - started");
        Object probablyInfoTable = constraint.getValue(ConstraintsUtils.FILTER_SHAPES_FIELD);
        if (probablyInfoTable == null) {
            return;
        }
        if (probablyInfoTable instanceof InfoTable) {
            Collection<Shape> filterShapes = Shape.fromInfoTable((InfoTable) probablyInfoTable);
            if (filterShapes != null && !filterShapes.isEmpty()) {
                // Only the first shape that the collection's iterator returns is used. Any further
                // shapes in the field have no effect.
                filterShape = filterShapes.iterator().next();
            }
            logger.debug("Constraint : parseFilterShapes - finished");
        }
    }

    /**
     * Names the data shape the constructor uses to build the table holding the raw constraint row.
     */
    @Override
    public String returnRepresentingDataShape() {
        return ConstraintsUtils.CONSTRAINTS_PROPERTY_SHAPE_NAME;
    }

    /**
     * An absent field throws a NullPointerException carrying the message below, which the
     * constructor then wraps.
     */
    private String getAttributeName(ValueCollection constraint) throws NullPointerException {
        String result = constraint.getStringValue(ConstraintsUtils.ATTRIBUTE_NAME_FIELD);
        Objects.requireNonNull(result, "Attribute name is empty.");
        return result;
    }

    /**
     * The cast throws ClassCastException when the field holds something other than an InfoTable.
     */
    private void parseValueRanges(ValueCollection constraint) {
        this.valueRanges = (InfoTable) constraint.getValue(ConstraintsUtils.VALUE_RANGES_FIELD);
        if (this.valueRanges == null) {
            // When the ValueRanges field is absent, an empty table is used in its place, and an
            // empty table sets no limits.
            this.valueRanges = new InfoTable(DataShapeManager.getInstance().getDataShapeDefinition(ConstraintsUtils.VALUE_RANGE_SHAPE_NAME));
        }
    }

    /**
     * An absent field leaves the type check off. A present name that fromFriendlyName cannot
     * resolve, so that it returns null, stops construction.
     */
    private void parseBaseType(ValueCollection constraint) throws NullPointerException {
        String friendlyName = constraint.getStringValue(ConstraintsUtils.VALUE_BASE_TYPE_FIELD);
        if (friendlyName == null) {
            this.expectedBaseType = null;
            return;
        }
        this.expectedBaseType = BaseTypes.fromFriendlyName(friendlyName);
        Objects.requireNonNull(this.expectedBaseType, "Did not succeed to obtain expected base type from submitted name (was " + friendlyName + ").");
    }

    /**
     * The table goes through checkBaseTypes, which records a violation row when its single column
     * lacks expectedBaseType. That boolean is not consulted here, so the table is cloned and
     * stored either way.
     */
    private void parseAllowedValues(ValueCollection constraint) throws Exception {
        Object allowedValues = constraint.getValue(ConstraintsUtils.ALLOWED_VALUES_FIELD);
        if (allowedValues == null) {
            this.allowedValues = null;
            return;
        }
        if (!(allowedValues instanceof InfoTable)) {
            throw new IllegalArgumentException("Allowed values is not InfoTable!");
        }
        this.checkBaseTypes((InfoTable) allowedValues);
        this.allowedValues = ((InfoTable) allowedValues).clone();
    }

    /**
     * Parsed the same way as allowed values. The difference lies only in how verifyHasValue
     * compares the table against the input.
     */
    private void parseHasValue(ValueCollection constraint) throws Exception {
        Object requiredValues = constraint.getValue(ConstraintsUtils.HAS_VALUE_FIELD);
        if (requiredValues == null) {
            this.hasValue = null;
            return;
        }
        if (!(requiredValues instanceof InfoTable)) {
            throw new IllegalArgumentException("HasValues is not InfoTable!");
        }
        this.checkBaseTypes((InfoTable) requiredValues);
        this.hasValue = ((InfoTable) requiredValues).clone();
    }

    /**
     * The cast throws ClassCastException for a non-integer field value.
     */
    private void setMinCardinality(ValueCollection constraint) {
        this.minCardinality = (Integer) constraint.getValue(ConstraintsUtils.MINIMUM_CARDINALITY_FIELD);
        if (this.minCardinality == null) {
            this.minCardinality = 0;
        }
    }

    private void setMaxCardinality(ValueCollection constraint) {
        this.maxCardinality = (Integer) constraint.getValue(ConstraintsUtils.MAXIMUM_CARDINALITY_FIELD);
        if (this.maxCardinality == null) {
            this.maxCardinality = Integer.MAX_VALUE;
        }
    }

    /**
     * Example: with neither field present the range is 0 to Integer.MAX_VALUE, so any row count
     * passes and the attribute may be missing.
     */
    private void parseCardinality(ValueCollection constraint) {
        this.setMinCardinality(constraint);
        this.setMaxCardinality(constraint);
    }

    /**
     * The cast throws ClassCastException for a non-string value. An empty string is stored, but
     * verifyPattern treats it as no pattern.
     */
    private void parsePattern(ValueCollection constraint) {
        this.regExp = (String) constraint.getValue(ConstraintsUtils.PATTERN_FIELD);
    }

    /**
     * Example: TotalDigits 5 with no FractionDigits lets the fraction limit also be 5. So 1.2345
     * passes with 5 total and 4 fraction digits, while 123.456 fails with 6 total.
     */
    private void parseTotalAndFractionDigits(ValueCollection constraint) throws ClassCastException {
        this.allowedTotalDigits = (Integer) constraint.getValue(ConstraintsUtils.TOTAL_DIGITS_FIELD);
        this.allowedFractionDigits = (Integer) constraint.getValue(ConstraintsUtils.FRACTION_DIGITS_FIELD);
        if (this.allowedTotalDigits == null) {
            this.allowedTotalDigits = Integer.MAX_VALUE;
        }
        if (this.allowedFractionDigits == null) {
            this.allowedFractionDigits = this.allowedTotalDigits;
        }
    }

    /**
     * The cast throws ClassCastException for a non-boolean field value.
     */
    private void parseReadOnly(ValueCollection constraint) throws ClassCastException {
        this.readOnly = (Boolean) constraint.getValue(ConstraintsUtils.READ_ONLY_FIELD);
        if (this.readOnly == null) {
            this.readOnly = false;
        }
    }

    /**
     * An absent field disables the check. A present but unrecognised value ends construction.
     */
    private void parseValueKind(ValueCollection constraint) throws IllegalArgumentException {
        String valueKindFromInput = constraint.getStringValue(ConstraintsUtils.VALUE_KIND_FIELD);
        if (valueKindFromInput == null) {
            this.valueKind = null;
            return;
        }
        this.setValueKind(valueKindFromInput);
    }

    /**
     * Matching is exact and case-sensitive: "Literal", "URN" and "Blank" map to the constants, and
     * a spelling such as "literal" is rejected.
     */
    private void setValueKind(String inputValueKind) throws IllegalArgumentException {
        switch (inputValueKind) {
            case "Literal":
                this.valueKind = ValueKind.LITERAL;
                return;
            case "URN":
                this.valueKind = ValueKind.URN;
                return;
            case "Blank":
                this.valueKind = ValueKind.BLANK;
                return;
            default:
                throw new IllegalArgumentException("Could not parse ValueKind from input!");
        }

    }

    /**
     * Accepts only a table with at most one row. Zero rows means no value shape, one row becomes a
     * Shape, and two or more rows stop construction.
     */
    private void parseValueShape(ValueCollection constraint) throws Exception {
        Object valueShapeInfoTable = constraint.getValue(ConstraintsUtils.VALUE_SHAPE_FIELD);
        if (valueShapeInfoTable == null) {
            this.valueShape = null;
            return;
        }
        if (!(valueShapeInfoTable instanceof InfoTable)) {
            throw new IllegalArgumentException("Data submitted in ValueShape is not InfoTable!");
        }
        int rowCount = ((InfoTable) valueShapeInfoTable).getRowCount();
        switch (rowCount) {
            case 0:
                this.valueShape = null;
                break;
            case 1:
                this.getShapesFromValueShapeField(valueShapeInfoTable);
                break;
            default:
                throw new IllegalArgumentException("ValueShape is holds more then one Constraint Shape");
        }
    }

    /**
     * Repeats the type check so it can take the untyped field value. A table of length zero leaves
     * valueShape unchanged.
     */
    private void getShapesFromValueShapeField(Object valueShapeFieldValue) throws Exception {
        if (!(valueShapeFieldValue instanceof InfoTable)) {
            throw new IllegalArgumentException("Submitted in ValueShape content is not InfoTable!");
        }
        InfoTable valueShapeInfoTable = (InfoTable) valueShapeFieldValue;
        if (valueShapeInfoTable.getLength() > 0) {
            this.valueShape = new Shape(valueShapeInfoTable.getFirstRow());
        }
    }

    /**
     * The steps run in the listed order, and the first one that returns false ends the chain, so
     * its recorded violation is what the caller receives. A missing attribute with minCardinality
     * above zero still enters the chain after verifyAttributeExists has recorded a violation. A
     * later step such as verifyFilterShapes or verifyCardinality can then replace that violation.
     */
    @Override
    public ValidationResult validate(ValueCollection object) throws Exception {
        Objects.requireNonNull(object, "Can't verify an empty set!");
        // Resetting here keeps a result from an earlier call out of this one. Each violation
        // recorded below replaces this object rather than adding to it.
        this.validationResult = new ValidationResult();
        /*
        Need to check if attribute exists in inputObject. If it does not, check the minCardinality.
         */
        if (this.verifyAttributeExists(object) || this.minCardinality > 0) {
            /*
                If there are filterShapes specified, we need to validate data against them.
             */
            if (!this.verifyFilterShapes(object)
                    || !this.verifyReadOnly(object)
                    || !this.verifyBaseType(object)
                    || !this.verifyCardinality(object)
                    || !this.verifyValueRange(object)
                    || !this.verifyPattern(object)
                    || !this.verifyTotalAndFractionDigits(object)
                    || !this.verifyAllowedValues(object)
                    || !this.verifyHasValue(object)
                    || object.getValue(this.attributeName) != null
                    && (!this.verifyValueKind(object)
                    || !this.verifyValueShape(object)
                    || !this.verifyValueProvider(object)
                    || !this.verifyValueProviderCapability(object)
                    || !this.verifyValueProviderTemplate(object))) {

                // This return is reached when a step fails. Because && binds tighter than ||, the
                // value-kind, value-shape and provider steps run only when the attribute value is
                // non-null, while the earlier steps also run for a missing attribute.
                return this.validationResult;
            }
        }
        // This return is reached when every step passes, or when the attribute is missing and
        // minCardinality is 0 so that no step runs.
        return this.validationResult;
    }

    /**
     * Collects the URN strings from a one-column table typed STRING or THINGNAME. Any other table
     * yields an empty set. Cells that are not URNs are skipped, and two cells with the same URN
     * produce one entry.
     */
    private Collection<String> getResourceNames(InfoTable infoTable) throws Exception {
        Collection<String> result = new HashSet<>();
        if (!(this.checkBaseTypes(infoTable, BaseTypes.STRING, false) || this.checkBaseTypes(infoTable, BaseTypes.THINGNAME, false))) {
            return result;
        }
        for (ValueCollection row : infoTable.getRows()) {
            for (String fieldName : row.keySet()) {
                if (this.isUrn(row.getStringValue(fieldName))) {
                    result.add(row.getStringValue(fieldName));
                }
            }
        }
        return result;
    }

    /**
     * The value's base type picks the check. A table goes to the list or Blank handling, a STRING
     * or THINGNAME is checked as one URN, and any other type is recorded as not a resource.
     */
    private boolean verifyValueProvider(ValueCollection object) throws Exception {
        if (this.valueProvider == null) {
            return true;
        }
        // validate only calls this step when the attribute value is non-null, so the primitive is
        // present here.
        IPrimitiveType<?, ?> valueProviderFromObjectPrimitive = object.getPrimitive(this.attributeName);
        BaseTypes valueBaseType = valueProviderFromObjectPrimitive.getBaseType();
        switch (valueBaseType) {
            case INFOTABLE:
                return this.verifyValueProvider((InfoTable) valueProviderFromObjectPrimitive.getValue());
            case STRING:
            case THINGNAME:
                return this.verifyValueProvider(valueProviderFromObjectPrimitive.getStringValue());
            default:
                this.buildViolationRow(valueProviderFromObjectPrimitive, "Submitted value is not a resource.", object);
                return false;
        }
    }

    /**
     * A table whose shape has an id column plus at least one more column is treated as Blank
     * resource rows. A one-column table of THINGNAME or STRING, even one whose column is called
     * id, is treated as a list of URNs.
     */
    private boolean verifyValueProvider(InfoTable value) throws Exception {
        if (value == null || value.getRowCount() == 0) {
            throw new NullPointerException("Can't verify a 'null' or empty InfoTable!");
        }
        if (value.getDataShape().getFields().containsKey("id") && value.getDataShape().getFields().size() > 1) {
            return this.verifyValueProviderBlank(value);
        } else if (this.hasSingleField(value) && (this.checkBaseTypes(value, BaseTypes.THINGNAME, false) || this.checkBaseTypes(value, BaseTypes.STRING, false))) {
            return this.verifyValueProviderList(value);
        } else {
            /*
                We can do nothing with anything other then ResourceObjects (blanks) or Lists of URNs/Thing Names!
             */
            this.buildViolationRow(new InfoTablePrimitive(value),
                    "Submitted InfoTable is neither a list of URNs nor Blank.",
                    null);
            return false;
        }
    }

    /**
     * The provider name taken from the URN must equal valueProvider exactly. After that, the
     * resource must be fetchable and must not come back null.
     */
    private boolean verifyValueProvider(String stringUrn) {
        String providerNameFromObject = ResourceManager.getProviderFromUrn(stringUrn);
        if (!this.valueProvider.equals(providerNameFromObject)) {
            this.buildViolationRow(new StringPrimitive(stringUrn), "Value in object does not match value in constraint", null);
            return false;
        }
        try {
            // A null fetch means there is no such resource. An exception during the lookup is
            // turned into a violation rather than passed on to validate.
            if (this.getDataFromExternalResourceByUrn(stringUrn) == null) {
                this.buildViolationRow(new StringPrimitive(stringUrn), "No such resource.", null);
                return false;
            }
        } catch (Exception e) {
            this.buildViolationRow(new StringPrimitive(stringUrn), "Did not succeed to get resource specified.", null);
            return false;
        }
        return true;
    }

    /**
     * Every distinct URN in the table must pass the single-URN check, and the first failure stops
     * the loop. A table with no URNs at all passes this loop.
     */
    private boolean verifyValueProviderList(InfoTable value) throws Exception {
        Collection<String> listOfUrns = this.getResourceNames(value);
        for (String stringUrn : listOfUrns) {
            if (!this.verifyValueProvider(stringUrn)) {
                return false;
            }
        }
        // This also fails when validationResult already holds a VIOLATION severity from an earlier
        // step in this validate call, even if every URN here passed.
        if (this.validationResult.getSeverity().equals(ValidationResult.Severity.VIOLATION)) {
            return false;
        }
        return true;
    }

    /**
     * Every row needs an id cell of base type STRING. The first row without one records a
     * violation and stops the loop. The ids themselves are not looked up with the provider.
     */
    private boolean verifyValueProviderBlank(InfoTable value) {
        for (ValueCollection row : value.getRows()) {
            IPrimitiveType<?, ?> id = row.getPrimitive("id");
            if (id == null || !id.getBaseType().equals(BaseTypes.STRING)) {
                this.buildViolationRow(new InfoTablePrimitive(value), "Submitted Blank value is not a resource!", row);
                return false;
            }
        }
        return true;
    }

    /**
     * The dispatch mirrors verifyValueProvider. The difference is that THINGTEMPLATENAME is
     * accepted in place of THINGNAME.
     */
    private boolean verifyValueProviderTemplate(ValueCollection object) throws Exception {
        if (this.valueProviderTemplate == null) {
            return true;
        }
        IPrimitiveType<?, ?> valuePrimitive = object.getPrimitive(this.attributeName);
        BaseTypes valueBaseType = valuePrimitive.getBaseType();
        switch (valueBaseType) {
            case INFOTABLE:
                return this.verifyValueProviderTemplate((InfoTable) valuePrimitive.getValue());
            case STRING:
            case THINGTEMPLATENAME:
                return this.verifyValueProviderTemplate(valuePrimitive.getStringValue(), true);
            default:
                this.buildViolationRow(valuePrimitive, "Submitted value is not a resource.", object);
                return false;
        }

    }

    /**
     * Fetches every resource matching the template through the resource manager. It passes when
     * some row's id equals the id taken from the URN. With buildError false, as used in list mode,
     * a miss returns false without recording anything, so trying several candidates leaves no
     * stray violations behind.
     */
    private boolean verifyValueProviderTemplate(String urn, boolean buildError) throws Exception {
        if (!this.isUrn(urn)) {
            if (buildError) {
                this.buildViolationRow(new StringPrimitive(urn), "Submitted string is not URN!", null);
            }
            return false;
        }
        ResourceManager manager = this.getResourceManager();
        // The template query runs once for each URN checked, so a list of N URN cells can cause up
        // to N queries.
        InfoTable result = manager.CallServiceByCriteria(
                GET_COMMAND,
                this.valueProviderTemplate,
                null, null, null, null, null);
        String id = ResourceManager.getIdFromUrn(urn);
        for (ValueCollection row : result.getRows()) {
            if (row.getStringValue("id").equals(id)) {
                return true;
            }
        }
        if (buildError) {
            this.buildViolationRow(new StringPrimitive(urn), "Submitted URN " + urn + " does not implement template " + this.valueProviderTemplate, null);
        }
        return false;
    }

    /**
     * A single column of THINGTEMPLATENAME or STRING is read as a list of URNs. Any other table,
     * including a single column of another type, is read as Blank rows that carry an id column.
     */
    private boolean verifyValueProviderTemplate(InfoTable value) throws Exception {
        if (this.hasSingleField(value) && (this.checkBaseTypes(value, BaseTypes.THINGTEMPLATENAME, false) || this.checkBaseTypes(value, BaseTypes.STRING, false))) {
            return this.verifyValueProviderTemplateList(value);
        } else {
            return this.verifyValueProviderTemplateBlank(value);
        }
    }

    /**
     * Passes when any submitted row's id equals any id the template query returns. One match is
     * enough even when other submitted rows match nothing.
     */
    private boolean verifyValueProviderTemplateBlank(InfoTable value) throws Exception {
        InfoTable result = this.getResourceManager().CallServiceByCriteria(
                GET_COMMAND,
                this.valueProviderTemplate,
                null, null, null, null, null);
        for (ValueCollection rowFromQuery : result.getRows()) {
            for (ValueCollection rowFromObject : value.getRows()) {
                if (rowFromObject.getStringValue("id").equals(rowFromQuery.getStringValue("id"))) {
                    return true;
                }
            }
        }
        this.buildViolationRow(new InfoTablePrimitive(value), "Submitted Blank Resource does not implement template " + this.valueProviderTemplate, null);
        return false;
    }

    /**
     * Unlike the provider list, which needs every URN to pass, one URN that implements the
     * template is enough. Example: cells holding A, which does not implement it, and B, which
     * does, pass. A single violation is recorded only when no cell passes.
     */
    private boolean verifyValueProviderTemplateList(InfoTable value) throws Exception {
        for (ValueCollection row : value.getRows()) {
            for (String fieldName : row.keySet()) {
                String possiblyUrn = row.getStringValue(fieldName);
                if (possiblyUrn != null && this.isUrn(possiblyUrn)) {
                    if (this.verifyValueProviderTemplate(possiblyUrn, false)) {
                        return true;
                    }
                }
            }
        }
        this.buildViolationRow(new InfoTablePrimitive(value), "None of the submitted values implements ThingTemplate " + this.valueProviderTemplate, null);
        return false;
    }

    /**
     * Mirrors verifyValueProviderTemplate. THINGSHAPENAME is the accepted name type, and a
     * capability query takes the place of the template query.
     */
    private boolean verifyValueProviderCapability(ValueCollection object) throws Exception {
        if (this.valueProviderCapability == null) {
            return true;
        }
        IPrimitiveType<?, ?> valuePrimitive = object.getPrimitive(this.attributeName);
        BaseTypes valueBaseType = valuePrimitive.getBaseType();
        switch (valueBaseType) {
            case INFOTABLE:
                return this.verifyValueProviderCapability((InfoTable) valuePrimitive.getValue());
            case STRING:
            case THINGSHAPENAME:
                return this.verifyValueProviderCapability(valuePrimitive.getStringValue(), true);
            default:
                this.buildViolationRow(valuePrimitive, "Submitted value is not a resource.", object);
                return false;
        }
    }

    /**
     * Builds a one-row criteria table with the capability in its name column and passes it as the
     * fourth criteria argument. Matching by id then works as in the template version, and the
     * criteria row is attached to the violation on a miss.
     */
    private boolean verifyValueProviderCapability(String urn, boolean buildError) throws Exception {
        if (!this.isUrn(urn)) {
            if (buildError) {
                this.buildViolationRow(new StringPrimitive(urn), "Submitted string is not URN!", null);
            }
            return false;
        }
        ResourceManager manager = this.getResourceManager();
        InfoTable capability = new InfoTable();
        ValueCollection capabilityRow = new ValueCollection();
        capability.addRow(capabilityRow);
        capabilityRow.SetStringValue("name", this.valueProviderCapability);
        InfoTable result = manager.CallServiceByCriteria(
                GET_COMMAND,
                null,
                null,
                capability,
                null,
                null,
                null);
        String id = ResourceManager.getIdFromUrn(urn);
        for (ValueCollection row : result.getRows()) {
            if (row.getStringValue("id").equals(id)) {
                return true;
            }
        }
        if (buildError) {
            this.buildViolationRow(new StringPrimitive(urn), "Submitted URN " + urn + " does not implement capability " + this.valueProviderCapability, capabilityRow);
        }
        return false;
    }

    /**
     * Same split as the template version. A one-column THINGSHAPENAME or STRING table is a URN
     * list, and any other table is treated as Blank rows.
     */
    private boolean verifyValueProviderCapability(InfoTable value) throws Exception {
        if (this.hasSingleField(value) && (this.checkBaseTypes(value, BaseTypes.THINGSHAPENAME, false) || this.checkBaseTypes(value, BaseTypes.STRING, false))) {
            return this.verifyValueProviderCapabilityList(value);
        } else {
            return this.verifyValueProviderCapabilityBlank(value);
        }
    }

    /**
     * Runs the capability query once and passes when any submitted row's id appears among the
     * returned ids.
     */
    private boolean verifyValueProviderCapabilityBlank(InfoTable value) throws Exception {
        InfoTable capability = new InfoTable();
        ValueCollection capabilityRow = new ValueCollection();
        capability.addRow(capabilityRow);
        capabilityRow.SetStringValue("name", this.valueProviderCapability);
        InfoTable result = this.getResourceManager().CallServiceByCriteria(
                GET_COMMAND,
                null,
                null,
                capability,
                null,
                null,
                null);
        for (ValueCollection rowFromQuery : result.getRows()) {
            for (ValueCollection rowFromObject : value.getRows()) {
                if (rowFromObject.getStringValue("id").equals(rowFromQuery.getStringValue("id"))) {
                    return true;
                }
            }
        }
        this.buildViolationRow(new InfoTablePrimitive(value), "Submitted Blank Resource does not implement capability " + this.valueProviderCapability, capabilityRow);
        return false;
    }

    /**
     * One URN that implements the capability is enough for the whole list to pass. A silent miss
     * on each candidate keeps the result clean until all of them have failed.
     */
    private boolean verifyValueProviderCapabilityList(InfoTable value) throws Exception {
        for (ValueCollection row : value.getRows()) {
            for (String fieldName : row.keySet()) {
                String possiblyUrn = row.getStringValue(fieldName);
                if (possiblyUrn != null && this.isUrn(possiblyUrn)) {
                    if (this.verifyValueProviderCapability(possiblyUrn, false)) {
                        return true;
                    }
                }
            }
        }
        this.buildViolationRow(new InfoTablePrimitive(value), "None of the submitted values implements ThingShape " + this.valueProviderCapability, null);
        return false;
    }

    /**
     * An object that the filter shape rejects is treated as outside this constraint's scope. The
     * filter's own violations are dropped, validationResult becomes a new default result, and
     * false stops the validate chain so no other check runs.
     */
    private boolean verifyFilterShapes(ValueCollection object) throws Exception {
        if (this.filterShape != null) {
            ValidationResult filterShapeValidation
                    = this.filterShape.validate(object);
            if (filterShapeValidation.getSeverity().equals(ValidationResult.Severity.VIOLATION)) {
                this.validationResult = new ValidationResult();
                return false;
            }
        }
        return true;
    }

    /**
     * Passes when the value is present. A missing value fails only when the attribute is writable
     * and at least one value is required.
     */
    private boolean verifyAttributeExists(ValueCollection object) {
        Object valueToValidate = object.getValue(this.attributeName);
        boolean result = true;
        if (valueToValidate == null) {
            /*
                If it is a ReadOnly attribute, it will not be in inputObject
                and attempt to put it will cause exception:
                com.thingworx.metadata.exceptions.MetaDataEntryNotFoundException
                : PTC.ALM.ISI.MRS.EntityConstraintsReadOnly is not a defined field.
                Also, what value can we put into it on add or update operation?
                So, HOPEFULLY, we can ignore this case.
             */
            if (!this.readOnly && this.minCardinality > 0) {
                this.buildViolationRow(new StringPrimitive(this.attributeName), "Trying to verify an attribute that does not exist in the input!", object);
                result = false;
            }
        }
        return result;
    }

    /**
     * Any non-null value for a read-only attribute is a violation, whatever the value is.
     */
    private boolean verifyReadOnly(ValueCollection object) {
        Object valueToValidate = object.getValue(this.attributeName);
        if (this.readOnly && valueToValidate != null) {
            this.buildViolationRow(object.getPrimitive(this.attributeName), "Trying to overwrite a read-only attribute!", object);
            return false;
        }
        return true;
    }

    /**
     * Returns true only for a table with exactly one column whose declared base type equals the
     * parameter, which shadows the field of the same name. Row contents are not inspected. With
     * fillError false, callers can try several types without recording a violation for each miss.
     */
    private boolean checkBaseTypes(InfoTable table, BaseTypes expectedBaseType, boolean fillError) throws NullPointerException {
        if (this.hasSingleField(table)) {
            for (String fieldName : table.getDataShape().getFields().getNames()) {
                if (table.getDataShape().getFieldDefinition(fieldName).getBaseType().equals(expectedBaseType)) {
                    return true;
                }
            }
        }
        if (fillError) {
            this.buildViolationRow(
                    new InfoTablePrimitive(table),
                    "BaseType of the input InfoTable does not match expected BaseType " + expectedBaseType.friendlyName(),
                    null);
        }
        return false;
    }

    /**
     * An unset expectedBaseType accepts any table. Otherwise a mismatch records a violation row.
     */
    private boolean checkBaseTypes(InfoTable table) {
        return this.expectedBaseType == null || this.checkBaseTypes(table, this.expectedBaseType, true);
    }

    /**
     * Scalar values are compared by their own base type, and tables by the type of their single
     * column. Example: with INTEGER expected, a NUMBER value fails with a message naming both
     * types, while a one-column INTEGER table passes.
     */
    private boolean verifyBaseType(ValueCollection object) {
        IPrimitiveType<?, ?> primitive = object.getPrimitive(this.attributeName);
        if (primitive == null || this.expectedBaseType == null) {
            return true;
        }
        BaseTypes objectBaseType = primitive.getBaseType();
        boolean result = true;
        if (objectBaseType.equals(BaseTypes.INFOTABLE)) {
            result = this.checkBaseTypes((InfoTable) object.getValue(this.attributeName));
        } else {
            if (!objectBaseType.equals(this.expectedBaseType)) {
                this.buildViolationRow(
                        new StringPrimitive(objectBaseType.friendlyName()),
                        "Actual BaseType " + objectBaseType.friendlyName()
                        + " does not match expected "
                        + "BaseType " + this.expectedBaseType.friendlyName(),
                        object);
                result = false;
            }
        }
        return result;
    }

    /**
     * Records nothing. Callers use it as a gate to skip checks that do not fit the value's type.
     * Example: with BLOB, INTEGER, NUMBER and LONG allowed, a STRING value returns false, so
     * verifyValueRange passes it through unchecked.
     */
    private boolean checkMultipleBaseTypes(ValueCollection object, BaseTypes[] allowedBaseTypes) {
        IPrimitiveType<?, ?> primitive = object.getPrimitive(this.attributeName);
        if (primitive == null) {
            return true;
        }
        BaseTypes objectBaseType = primitive.getBaseType();
        if (allowedBaseTypes == null) {
            return true;
        }
        if (!objectBaseType.equals(BaseTypes.INFOTABLE)) {
            for (BaseTypes type : allowedBaseTypes) {
                if (type.equals(objectBaseType)) {
                    return true;
                }
            }
            return false;
        } else {
            for (BaseTypes type : allowedBaseTypes) {
                if (this.checkBaseTypes((InfoTable) object.getValue(this.attributeName), type, false)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The row count must lie between minCardinality and maxCardinality inclusive, and a maximum of
     * Integer.MAX_VALUE is skipped as unbounded. Example: a minimum of 1 and a maximum of 3 with 4
     * rows records a mismatch naming 4, 1 and 3.
     */
    private boolean checkCardinality(InfoTable values) throws InvalidParameterException {
        int numRows = values.getRowCount();
        if (numRows < this.minCardinality || (Integer.MAX_VALUE != this.maxCardinality && numRows > this.maxCardinality)) {
            this.buildViolationRow(new InfoTablePrimitive(values),
                    "Cardinality mismatch. Number of rows was " + numRows
                    + ", but requested cardinalities were from " + this.minCardinality.toString()
                    + " to " + this.maxCardinality.toString() + ".",
                    null);
            return false;
        }
        return true;
    }

    /**
     * A table is checked by its row count. Any other value, including a missing one, counts as a
     * single value, which fails when the minimum is 2 or more or the maximum is below 1.
     */
    private boolean verifyCardinality(ValueCollection object) {
        Object probablyInfoTable = object.getValue(this.attributeName);
        if (probablyInfoTable != null && probablyInfoTable instanceof InfoTable) {
            return this.checkCardinality((InfoTable) probablyInfoTable);
        } else if (this.minCardinality > 1) {
            this.buildViolationRow(
                    object.getPrimitive(this.attributeName),
                    "Single attribute does not satisfy minimum cardinality constraint, which is " + this.minCardinality.toString(),
                    object);
            return false;
        } else if (this.maxCardinality < 1) {
            this.buildViolationRow(
                    object.getPrimitive(this.attributeName),
                    "Single attribute does not satisfy maximum cardinality constraint, which is " + this.maxCardinality.toString(),
                    object);
            return false;
        }
        return true;
    }

    /**
     * Applies only to a present value that is BLOB, INTEGER, NUMBER or LONG, or to a one-column
     * table of one of those types.
     */
    private boolean isCheckValueRangeApplicable(ValueCollection object) {
        if (object.getValue(this.attributeName) == null) {
            return false;
        }
        if (this.checkMultipleBaseTypes(
                object,
                new BaseTypes[]{BaseTypes.BLOB, BaseTypes.INTEGER, BaseTypes.NUMBER, BaseTypes.LONG})) {
            return true;
        }
        return false;
    }

    /**
     * Returns true as soon as one row contains the value. Example: ranges of 0 to 10 and 20 to
     * unbounded accept 5 and 25 but reject 15. A bound stored as anything other than a Double
     * throws ClassCastException, which verifyValueRange turns into a violation.
     */
    private boolean checkValueRange(Double valueToVerify) throws ClassCastException, NullPointerException {
        Double minValue, maxValue;
        boolean found = false;
        for (ValueCollection row : this.valueRanges.getRows()) {
            minValue = (Double) row.getValue(ConstraintsUtils.MINIMUM_VALUE_FIELD);
            maxValue = (Double) row.getValue(ConstraintsUtils.MAXIMUM_VALUE_FIELD);
            // A missing bound is open on that side. The value passes if it lies in any one range,
            // inclusive at both ends.
            if (minValue == null) {
                minValue = Double.NEGATIVE_INFINITY;
            }
            if (maxValue == null) {
                maxValue = Double.POSITIVE_INFINITY;
            }
            if ((Double.compare(valueToVerify, maxValue) <= 0) && (Double.compare(valueToVerify, minValue) >= 0)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * A BLOB is measured by its length in bytes, so a range on a BLOB limits its size. Every other
     * value must be a Number and is widened to double. Blob.length can throw SQLException, which
     * the caller handles.
     */
    private double getNumericData(IPrimitiveType<?, ?> object) throws SQLException {
        double result;
        if (object.getBaseType().equals(BaseTypes.BLOB)) {
            result = ((Blob) object.getValue()).length();
        } else {
            result = ((Number) object.getValue()).doubleValue();
        }
        return result;
    }

    /**
     * Checks only when at least one range row exists and the value type qualifies. For a table,
     * every cell of every column is checked. Once a cell fails, the loops keep running but skip
     * further checks.
     */
    private boolean verifyValueRange(ValueCollection object) {
        if (this.valueRanges.getRowCount() > 0 && this.isCheckValueRangeApplicable(object)) {
            boolean checkSucceeded = true;
            IPrimitiveType<?, ?> objectValue = object.getPrimitive(this.attributeName);
            Object valueToValidate = object.getValue(this.attributeName);
            double numericData = 0;
            try {
                if (valueToValidate instanceof InfoTable) {
                    for (ValueCollection rowOfInputInfoTable : ((InfoTable) valueToValidate).getRows()) {
                        for (String fieldName : ((InfoTable) valueToValidate).getDataShape().getFields().keySet()) {
                            if (checkSucceeded) {
                                objectValue = rowOfInputInfoTable.getPrimitive(fieldName);
                                numericData = getNumericData(objectValue);
                                checkSucceeded = checkValueRange(numericData);
                            }
                        }
                    }
                } else {
                    checkSucceeded = checkValueRange(numericData = getNumericData(objectValue));
                }
            } catch (SQLException e) {
                // The BLOB length could not be read. This is reported as a violation and returns
                // false at once.
                this.buildViolationRow(
                        new BlobPrimitive(valueToValidate.toString()),
                        "Input type is BLOB, but attempt to get its length has failed. " + e.getMessage(),
                        object);
                return false;
            } catch (ClassCastException e) {
                // A value or range bound of an unexpected type is reported as a violation instead
                // of propagating.
                this.buildViolationRow(
                        new StringPrimitive(valueToValidate.toString()),
                        "Did not succeed to perform the casting. " + e.getMessage(),
                        object);
                return false;
            } catch (NullPointerException e) {
                /*
                    Either minimum value, or maximum value, or both are missing in ValueCollection
                 */
                this.buildViolationRow(
                        new NumberPrimitive(numericData),
                        "Either minimum or maximum values are missing. " + e.getMessage(),
                        object);
            }
            // numericData holds the last value compared, which for a table is the first cell that
            // fell outside every range.
            if (!checkSucceeded) {
                this.buildViolationRow(
                        objectValue,
                        "Submitted value " + numericData + " does not match the limits of ValueRange or Min/Max values.",
                        object);
            }
            return checkSucceeded;
        }
        return true;
    }

    /**
     * Every non-null cell of every column must match the pattern, and null cells are skipped.
     * After the first mismatch the remaining cells are not compared.
     */
    private boolean verifyPattern(InfoTable values) throws PatternSyntaxException {
        boolean checkSucceeded = true;
        if (values == null) {
            return true;
        }
        for (ValueCollection row : values.getRows()) {
            for (String field : values.getDataShape().getFields().keySet()) {
                if (checkSucceeded) {
                    String value = row.getStringValue(field);
                    if (value != null) {
                        checkSucceeded = this.checkPattern(value);
                    }
                }
            }
        }
        return checkSucceeded;
    }

    /**
     * A non-table value is matched through its toString form. A missing value passes.
     */
    private boolean verifyPattern(ValueCollection object) {
        if (this.regExp == null || this.regExp.isEmpty()) {
            return true;
        }
        Object valueToVerify = object.getValue(this.attributeName);
        boolean result = true;
        try {
            if (valueToVerify == null) {
                result = true;
            } else {
                if (valueToVerify instanceof InfoTable) {
                    result = this.verifyPattern((InfoTable) valueToVerify);
                } else {
                    result = this.checkPattern(valueToVerify.toString());
                }
            }
        } catch (PatternSyntaxException ex) {
            // A malformed expression is reported as a violation naming the pattern, instead of
            // being thrown out of validate.
            this.buildViolationRow(
                    new StringPrimitive(this.regExp),
                    "Did not suceed to compile regular expression! Pattern is: " + this.regExp + ", " + ex.getMessage(),
                    object);
            result = false;
        }
        return result;
    }

    /**
     * matches() requires the whole string to match, not just a substring. Example: the pattern
     * [A-Z]{3} accepts ABC but rejects ABCD and xABC. The expression is compiled again on each
     * call.
     */
    private boolean checkPattern(String valueToVerify) throws PatternSyntaxException {
        if (valueToVerify == null) {
            valueToVerify = "";
        }
        Pattern pattern = Pattern.compile(this.regExp);
        if (!pattern.matcher(valueToVerify).matches()) {
            this.buildViolationRow(
                    new StringPrimitive(valueToVerify),
                    "Input " + valueToVerify + " does not match the provided pattern " + this.regExp,
                    null);
            return false;
        }
        return true;
    }

    /**
     * Applies only to a present INTEGER, NUMBER or LONG value, or to a one-column table of those.
     * Other values pass.
     */
    private boolean verifyTotalAndFractionDigits(ValueCollection object) {
        Object valueToValidate = object.getValue(this.attributeName);
        if (valueToValidate == null) {
            return true;
        }
        if (!this.checkMultipleBaseTypes(
                object,
                new BaseTypes[]{BaseTypes.INTEGER, BaseTypes.NUMBER, BaseTypes.LONG})) {
            return true;
        }
        // The inconsistent pair of limits is recorded as a violation row, but the method goes on.
        // The digit checks below still decide the return value.
        if (this.allowedFractionDigits > this.allowedTotalDigits) {
            this.buildViolationRow(
                    new NumberPrimitive(((Number) valueToValidate).doubleValue()),
                    "Number of allowed digits after decimal point " + this.allowedFractionDigits.toString()
                    + " is greater then total allowed number of digits " + this.allowedTotalDigits.toString(),
                    object);
        }
        // Every cell in every row must pass, and the first failing cell ends both loops.
        if (valueToValidate instanceof InfoTable) {
            boolean checkSucceeded = true;
            for (ValueCollection row : ((InfoTable) valueToValidate).getRows()) {
                for (String fieldName : ((InfoTable) valueToValidate).getDataShape().getFields().keySet()) {
                    checkSucceeded = checkTotalAndFractionDigits(((Number) row.getValue(fieldName)).doubleValue());
                    if (!checkSucceeded) {
                        break;
                    }
                }
                if (!checkSucceeded) {
                    break;
                }
            }
            return checkSucceeded;
        }
        return checkTotalAndFractionDigits(((Number) valueToValidate).doubleValue());
    }

    /**
     * The sign is dropped before counting. The dot appended before splitting guarantees at least
     * two parts even for a whole number, so index 1 always exists.
     */
    private boolean checkTotalAndFractionDigits(Double valueToVerify) {
        String[] valueAsString = null;
        if (valueToVerify == null) {
            return true;
        } else {
            valueAsString = (BigDecimal.valueOf(Math.abs(valueToVerify)).stripTrailingZeros().toPlainString() + ".").split("\\.", -1);
        }
        // Digits are counted in plain notation without trailing zeros. For example, 12.5 splits
        // into "12" and "5", giving 3 total digits and 1 fraction digit; 12.0 gives 2 and 0.
        Integer totalDigits = valueAsString[0].length() + valueAsString[1].length();
        // The total is checked first, so a value that breaks both limits reports only the total.
        // Example: 0.25 counts the leading zero for 3 total digits, and 1200 stays 1200 in plain
        // notation for 4 total digits and 0 fraction digits.
        if (this.allowedTotalDigits < totalDigits) {
            this.buildViolationRow(
                    new NumberPrimitive(valueToVerify),
                    "Number of decimal places " + totalDigits.toString() + "is greater then allowed " + this.allowedTotalDigits.toString(),
                    null);
            return false;
        }
        if (this.allowedFractionDigits < valueAsString[1].length()) {
            this.buildViolationRow(
                    new NumberPrimitive(valueToVerify),
                    "Number of decimal places after decimal point " + valueAsString[1].length() + " is greater then allowed " + this.allowedFractionDigits.toString(),
                    null);
            return false;
        }
        return true;
    }

    /**
     * Every row of valuesToCheck must find its value in allowedValues, and the first row without a
     * match stops the loop. An empty valuesToCheck returns false because matchFound starts false.
     * Each miss inside checkAllowedValues also records a violation row.
     */
    private boolean checkInfoTableAgainstInfoTableOfAllowedValues(InfoTable valuesToCheck, InfoTable allowedValues) {
        if (!this.hasSingleField(valuesToCheck)) {
            this.buildViolationRow(
                    new InfoTablePrimitive(valuesToCheck),
                    "Submitted table has more then one field, can't check.",
                    null);
            return false;
        }
        boolean matchFound = false;
        for (ValueCollection valuesToCheckRow : valuesToCheck.getRows()) {
            matchFound = false;
            for (String fieldName : valuesToCheck.getDataShape().getFields().keySet()) {
                if (this.checkAllowedValues(valuesToCheckRow.getValue(fieldName), allowedValues)) {
                    matchFound = true;
                    break;
                }
            }
            if (!matchFound) {
                break;
            }
        }
        return matchFound;
    }

    /**
     * Compares string forms, so an Integer 5 matches a cell holding "5". The allowed table must
     * have exactly one column, and a list that does not contain the value records a violation
     * naming it.
     */
    private boolean checkAllowedValues(Object valueToCheck, InfoTable listOfAllowedValues) {
        String value;
        if (!this.hasSingleField(listOfAllowedValues)) {
            this.buildViolationRow(
                    new InfoTablePrimitive(listOfAllowedValues),
                    "Submitted table has more then one field, can't check.",
                    null);
            return false;
        }

        for (ValueCollection row : listOfAllowedValues.getRows()) {
            for (String fieldName : listOfAllowedValues.getDataShape().getFields().keySet()) {
                value = row.getStringValue(fieldName);
                if (value != null && value.compareTo(valueToCheck.toString()) == 0) {
                    return true;
                }
            }
        }

        this.buildViolationRow(
                new StringPrimitive(valueToCheck.toString()),
                "Value " + valueToCheck.toString() + " was not found in the submitted list.",
                null);
        return false;
    }

    /**
     * A table value is checked row by row, and each of its cells must appear among the allowed
     * values.
     */
    private boolean verifyAllowedValues(ValueCollection object) {
        Object valueToValidate = object.getValue(this.attributeName);
        if (this.allowedValues == null || this.allowedValues.getRowCount() == 0 || valueToValidate == null) {
            return true;
        }
        if (valueToValidate instanceof InfoTable) {
            return this.checkInfoTableAgainstInfoTableOfAllowedValues(
                    (InfoTable) valueToValidate,
                    this.allowedValues);
        } else {
            return this.checkAllowedValues(valueToValidate, this.allowedValues);
        }
    }

    /**
     * The arguments are swapped compared with verifyAllowedValues, so each required value must
     * appear in the submitted table. Example: with A and B required, a submission of A, B and C
     * passes, while a submission of A alone fails on B.
     */
    private boolean verifyHasValue(ValueCollection object) {
        Object valueToValidate = object.getValue(this.attributeName);
        if (this.hasValue == null || this.hasValue.getRowCount() == 0 || valueToValidate == null) {
            return true;
        }
        if (valueToValidate instanceof InfoTable) {
            return this.checkInfoTableAgainstInfoTableOfAllowedValues(
                    this.hasValue,
                    (InfoTable) valueToValidate);
        } else {
            // A single value can meet at most one required value, so two or more required rows
            // fail at once.
            if (this.hasValue.getRowCount() > 1) {
                this.buildViolationRow(
                        new InfoTablePrimitive(this.hasValue),
                        "The constraint required a list of values, the input submitted contains a single value " + valueToValidate.toString() + "; requirement can't be met.",
                        object);
                return false;
            } else {
                return this.checkAllowedValues(valueToValidate, this.hasValue);
            }
        }
    }

    /**
     * validate reaches this only with a non-null value. The kind chosen in the constructor selects
     * the check.
     */
    private boolean verifyValueKind(ValueCollection object) throws Exception {
        if (this.valueKind == null) {
            return true;
        }
        switch (valueKind) {
            case URN:
                return this.checkValueKindUrn(object);
            case BLANK:
                return this.checkValueKindBlank(object);
            case LITERAL:
                return this.checkValueKindLiteral(object);
            default:
                throw new IllegalArgumentException("Unknown type of ValueKind");
        }
    }

    /**
     * Non-table values always count as Literal. A table must have one column. When the expected
     * type is INFOTABLE, that table is rejected as too simple. Otherwise its column type must
     * equal the expected type.
     */
    private boolean checkValueKindLiteral(ValueCollection object) throws Exception {
        Object submittedValue = object.getValue(this.attributeName);
        if (submittedValue instanceof InfoTable) {
            if (!this.hasSingleField((InfoTable) submittedValue)) {
                this.buildViolationRow(
                        object.getPrimitive(this.attributeName),
                        "Submitted InfoTable has more then one column, therefore can't be Literal.",
                        object);
                return false;
            } else {
                if (this.expectedBaseType == null) {
                    return true;
                }
                if (this.expectedBaseType.equals(BaseTypes.INFOTABLE)) {
                    this.buildViolationRow(
                            object.getPrimitive(this.attributeName),
                            "Submitted InfoTable has one column, but it's expected to contain complex type, and can't be Literal.",
                            object);
                    return false;
                }
                if (!this.checkBaseTypes(
                        (InfoTable) submittedValue,
                        this.expectedBaseType,
                        false)) {
                    this.buildViolationRow(
                            object.getPrimitive(this.attributeName),
                            "Submitted InfoTable has one column, but values in one or more of its rows don't match expected BaseType.",
                            object);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Only an InfoTable counts as Blank. The result is built directly instead of through
     * buildViolationRow, so an exception from the ValidationResult constructor propagates instead
     * of being logged.
     */
    private boolean checkValueKindBlank(ValueCollection object) throws Exception {
        IPrimitiveType<?, ?> submittedValue = object.getPrimitive(this.attributeName);
        if (submittedValue.getBaseType().equals(BaseTypes.INFOTABLE)) {
            return true;
        }
        this.validationResult = new ValidationResult(
                this,
                "ValueKind error: submitted object has base type " + submittedValue.getBaseType().friendlyName()
                + " while Blank ValueKind expects InfoTable.",
                object,
                this.attributeName,
                submittedValue,
                this.getContainingShape());
        return false;
    }

    /**
     * A STRING must be a URN, and a table must be a one-column list of URN strings. Any other base
     * type fails at once.
     */
    private boolean checkValueKindUrn(ValueCollection object) throws Exception {
        IPrimitiveType<?, ?> submittedValue = object.getPrimitive(this.attributeName);
        if (submittedValue.getBaseType().equals(BaseTypes.STRING)) {
            return checkValueKindUrn(submittedValue.getStringValue(), object);
        } else if (submittedValue.getBaseType().equals(BaseTypes.INFOTABLE)) {
            return checkValueKindUrn((InfoTable) submittedValue.getValue(), object);
        }
        this.validationResult = new ValidationResult(
                this,
                "URN validation has failed",
                object,
                this.attributeName,
                submittedValue,
                this.getContainingShape());
        return false;
    }

    /**
     * Each row's first key must hold a STRING that is a URN, and the first non-string or non-URN
     * cell fails. A table with several columns fails with the generic message.
     */
    private boolean checkValueKindUrn(InfoTable value, ValueCollection object) throws Exception {
        if (this.hasSingleField(value)) {
            for (ValueCollection row : value.getRows()) {
                Iterator<String> iterator = row.keySet().iterator();
                // A row with no keys is skipped without failing.
                if (iterator.hasNext()) {
                    String fieldName = iterator.next();
                    IPrimitiveType<?, ?> toVerify = row.getPrimitive(fieldName);
                    if (toVerify.getBaseType().equals(BaseTypes.STRING)) {
                        // Every row must hold a URN.
                        if (!checkValueKindUrn(toVerify.getStringValue(), object)) {
                            return false;
                        }
                        continue;
                    }
                    this.validationResult = new ValidationResult(
                            this,
                            "URN validation has failed",
                            object,
                            this.attributeName,
                            toVerify,
                            this.getContainingShape());
                    return false;

                }
            }
            // A table with no rows ends up here and fails, so an empty list is not accepted as
            // URNs.
            if (value.getRowCount() > 0) {
                return true;
            }
        }
        this.validationResult = new ValidationResult(
                this,
                "URN validation has failed",
                object,
                this.attributeName,
                new InfoTablePrimitive(value),
                this.getContainingShape());
        return false;
    }

    /**
     * A null or non-URN string fails with a result that carries the submitted string.
     */
    private boolean checkValueKindUrn(String stringValue, ValueCollection object) throws Exception {
        if (stringValue == null || !this.isUrn(stringValue)) {
            this.validationResult = new ValidationResult(
                    this,
                    "Submitted value is not URN!",
                    object,
                    this.attributeName,
                    new StringPrimitive(stringValue),
                    this.getContainingShape());
            return false;
        }
        return true;
    }

    /**
     * Adds each STRING cell that is a URN to referencesToExternalObjects. Cells of other types are
     * skipped, and repeated URNs are stored once.
     */
    private void fillReferencesToExternalResources(InfoTable tableOfStrings) {
        for (ValueCollection row : tableOfStrings.getRows()) {
            for (String fieldName : row.keySet()) {
                IPrimitiveType<?, ?> possiblyUrn = row.getPrimitive(fieldName);
                if (possiblyUrn.getBaseType().equals(BaseTypes.STRING)) {
                    if (this.isUrn(possiblyUrn.getStringValue())) {
                        this.referencesToExternalObjects.add(possiblyUrn.getStringValue());
                    }
                }
            }
        }
    }

    /**
     * Fetches the rows behind a URN and validates each one against valueShape. It returns a
     * violation result for a null fetch or for the first failing row, and a new default result
     * otherwise. The URN is passed where other calls pass the attribute name.
     */
    private ValidationResult checkValueShapeUrn(String resourceId, ValueCollection object) throws Exception {
        InfoTable objectsInfoTable = this.getDataFromExternalResourceByUrn(resourceId);
        if (objectsInfoTable == null) {
            return new ValidationResult(
                    this,
                    "Did not succeed to fetch InfoTable from Resource Provider",
                    object,
                    resourceId,
                    new InfoTablePrimitive(),
                    this.getContainingShape());
        }
        for (ValueCollection objectForValidation : objectsInfoTable.getRows()) {
            // The first row that violates the shape ends the check, so rows after it are not
            // validated.
            ValidationResult tempResult = this.valueShape.validate(objectForValidation);
            if (tempResult.getSeverity().equals(ValidationResult.Severity.VIOLATION)) {
                return new ValidationResult(
                        this,
                        "Validation of the referenced data failed.",
                        objectForValidation,
                        resourceId,
                        new InfoTablePrimitive(),
                        this.getContainingShape());
            }
        }
        return new ValidationResult();
    }

    /**
     * A one-column table is read as URNs to fetch and validate. A wider table is read as Blank
     * objects validated in place, and a STRING URN is fetched and validated row by row. Other base
     * types pass.
     */
    private boolean verifyValueShape(ValueCollection object) throws Exception {
        IPrimitiveType<?, ?> value = object.getPrimitive(this.attributeName);
        if (this.valueShape == null) {
            return true;
        }
        switch (value.getBaseType()) {
            case INFOTABLE:
                if (this.hasSingleField((InfoTable) value.getValue())) {
                    return this.verifyValueShapeOneField((InfoTable) value.getValue());
                } else {
                    return this.verifyValueShapeBlank((InfoTable) value.getValue());
                }
            // A STRING that is not a URN falls out of the switch and passes.
            case STRING:
                if (this.isUrn(value.getStringValue())) {
                    return this.verifyValueShape(value.getStringValue(), object);
                }
        }
        return true;
    }

    /**
     * Turns the result of checkValueShapeUrn into a boolean, storing it as validationResult only
     * when it is a violation.
     */
    private boolean verifyValueShape(String stringValue, ValueCollection object) throws Exception {
        ValidationResult result = this.checkValueShapeUrn(stringValue, object);
        if (result.getSeverity().equals(ValidationResult.Severity.VIOLATION)) {
            this.validationResult = result;
            return false;
        }
        return true;
    }

    /**
     * Each row of a multi-column table is validated as an object in its own right. When a row
     * fails, the shape's own result is kept, so the caller sees that shape's messages.
     */
    private boolean verifyValueShapeBlank(InfoTable infoTableOfObjects) throws Exception {
        if (this.valueShape == null) {
            return false;
        }
        for (ValueCollection row : infoTableOfObjects.getRows()) {
            ValidationResult result = this.valueShape.validate(row);
            if (result.getSeverity().equals(ValidationResult.Severity.VIOLATION)) {
                this.validationResult = result;
                return false;
            }
        }
        return true;
    }

    /**
     * Each distinct URN in the table is fetched, and the whole fetched table is validated against
     * valueShape in one call. checkValueShapeUrn differs by validating row by row.
     */
    private boolean verifyValueShapeOneField(InfoTable tableOfStrings) throws Exception {
        // Only the URNs of this object are checked.
        this.referencesToExternalObjects.clear();
        this.fillReferencesToExternalResources(tableOfStrings);
        for (String resourceId : this.referencesToExternalObjects) {
            InfoTable resource = this.getDataFromExternalResourceByUrn(resourceId);
            if (this.valueShape == null) {
                continue;
            }
            ValidationResult result = this.valueShape.validate(resource);
            if (result.getSeverity().equals(ValidationResult.Severity.VIOLATION)) {
                this.validationResult = result;
                return false;
            }
        }
        return true;
    }

    /**
     * Each call replaces validationResult, so only the latest violation survives, and a later
     * passing step does not clear it. If building the result throws, the error is logged at debug
     * level and the previous result stays.
     */
    private void buildViolationRow(IPrimitiveType<?, ?> violatingValue, String message, ValueCollection object) {
        try {
            this.validationResult = new ValidationResult(
                    this,
                    message,
                    object,
                    this.attributeName,
                    violatingValue,
                    this.getContainingShape());
        } catch (Throwable e) {
            logger.debug("Can't build the violaiton InfoTable row: " + e.getMessage());
        }
    }

    /**
     * Always a one-element set holding this constraint's attribute name.
     */
    @Override
    public Collection<String> collectAttributeNames() {
        Collection<String> result = new HashSet<>();
        result.add(this.attributeName);
        return result;
    }
}
