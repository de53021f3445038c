/*
 * Translates a ThingWorx query's filter tree into the item system's text query syntax, picking the
 * operator and value format from each field's type. The constructor indexes field data as name to
 * type. getStringQueryRepresentation then walks the filters recursively: collections join their
 * parts with and or or, and leaf filters become parenthesized clauses. A filter that cannot be
 * expressed yields an empty string. An and-collection drops that part, while an or-collection
 * becomes empty as a whole.
 */
package com.lorlevik.alm.ilm.ext.core;

import com.thingworx.types.InfoTable;
import com.thingworx.types.collections.ValueCollection;
import com.thingworx.types.data.filters.AndFilterCollection;
import com.thingworx.types.data.filters.BetweenFilter;
import com.thingworx.types.data.filters.FilterCollection;
import com.thingworx.types.data.filters.IFilter;
import com.thingworx.types.data.filters.MissingValueFilter;
import com.thingworx.types.data.filters.RangeFilter;
import com.thingworx.types.data.queries.Query;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

public class IntegrityQueryDefinitionBuilder 
{
	private Query twxQuery;
	private Map<String, String> fieldsDataMap;
	/**
	 * Upper bound in epoch milliseconds for open-ended date ranges; epoch zero serves as the lower
	 * bound.
	 */
	private static final Long MAX_DATE = 4102351200000L;
	private static final String INTEGRITY_DATE_FORMAT = "MMM dd, yyyy",
	 AND = " and ";

	public IntegrityQueryDefinitionBuilder (Query twxQuery, InfoTable fieldsData) throws Exception
	{
		this.twxQuery = twxQuery;
		this.fieldsDataMap = buildFieldsDataMap(fieldsData);
	
	}
	
	private Map<String, String> buildFieldsDataMap(InfoTable fieldsData)
	{
		Map<String, String> fieldsDataMap = new HashMap<>();
		for(ValueCollection fieldData: fieldsData.getRows())
		{
			// Later checks compare against lower-case type names such as date and shorttext, so a
			// type stored in another case falls to the default branches.
			fieldsDataMap.put(fieldData.getStringValue("Name"), fieldData.getStringValue("Type"));
		}
		
		return fieldsDataMap;
	}
	
	public String getStringQueryRepresentation() throws Exception
	{

		if(twxQuery.getFilters() != null)
		{
			return (callFilterHandler(twxQuery.getFilters()));
		}
		else
		{
			return ("");
		}
	}
	
	private String callFilterHandler (IFilter filter) 
	{

		if(filter instanceof FilterCollection)
		{
			return(callCollectionFilterHandler((FilterCollection)filter));
		}
		else if(filter instanceof RangeFilter)
		{
			return (callFilterHandler((RangeFilter)filter));
		}
		else if(filter instanceof MissingValueFilter)
		{
			return (callFilterHandler((MissingValueFilter)filter));
		}
		else if(filter instanceof BetweenFilter)
		{
			return (callFilterHandler((BetweenFilter)filter));
		}
		else
		{
			// Unlisted filter kinds give an empty string, which the collection handler treats as
			// untranslatable.
			return "";
		}
	}
	
	private String callFilterHandler(RangeFilter filter) 
	{
		// Relationship fields ignore the match type: any range filter on them becomes a test that
		// the related item ID equals the match value.
		if(fieldsDataMap.get(filter.getFieldName()).equals("relationship"))
		{
			return "(relationship[ID] using [" + filter.getFieldName() + "]=" + filter.getMatchValue() +  ")";
		}
		else
		{
			String integrityOperator = getIntegrityOperator(filter.getMatchType(), fieldsDataMap.get(filter.getFieldName()));
			String fieldValue  = convertFieldValue(filter.getMatchValue(), filter.getFieldName(), filter.getMatchType());
			// Either part empty marks a filter that cannot be expressed, for example less-than on
			// a shorttext field or a date string not in the MMM dd, yyyy form.
			if(integrityOperator.equals("") || fieldValue.equals(""))
			{
				return "";
			}
			// Example: integer field Priority with match type -2 and value 3 gives
			// (field[Priority]>=3).
			String filterString = "(field[" + filter.getFieldName() + "]" + integrityOperator + fieldValue + ")";
			// match type -3 is "not equal": the equality filter is negated
			return (filter.getMatchType() == -3) ? ("(not" + filterString + ")") : filterString; 
		}
	}
	
	private String callFilterHandler(MissingValueFilter filter) 
	{
		String fieldIsEmpty = "(field[" + filter.getFieldName() + "] is empty)";
		return (!filter.isInclusive()) ? ("(not" + fieldIsEmpty  + ")") : fieldIsEmpty;
	}
	
	private String callFilterHandler(BetweenFilter filter) 
	{
		// Translated through its combined filter, so it yields whatever that filter becomes.
		return callFilterHandler(filter.getCombinedFilter());
	}
	
	private String callCollectionFilterHandler(FilterCollection filterCollection)
	{
		StringBuilder filterStringBuilder = new StringBuilder();
		for(IFilter filter: filterCollection.getFilters())
		{
			String ilmFilter = callFilterHandler(filter);
			if(!ilmFilter.equals(""))
			{
				if(filterStringBuilder.length() > 0)
				{
					// Parts are already parenthesized, so two parts give
					// ((field[A]=1)and(field[B]=2)) once the outer parentheses are added.
					filterStringBuilder.append(filterCollection instanceof AndFilterCollection ? "and" : "or");
				}
				filterStringBuilder.append(ilmFilter);
			}
			// an "or" without one of its parts would leave out rows that part lets through
			else if(!(filterCollection instanceof AndFilterCollection))
			{
				return "";
			}
		}
		// no part to send: "()" would match no item
		if(filterStringBuilder.length() == 0)
		{
			return "";
		}
		filterStringBuilder.insert(0, '(').append(')');
		return (filterStringBuilder.toString());
	}
	
	private String convertFieldValue (Object fieldValue, String fieldName, int matchType) 
	{
		String fieldTypeName = fieldsDataMap.get(fieldName);
		
		switch (fieldTypeName) {
			case "longtext":
			case "shorttext":
				return ("\"" + fieldValue.toString() + "\"");
			case "date":
				return getIntegrityDateValue(fieldValue, matchType);
			default:
				// Any other type, such as integer or float, uses the value's toString form
				// unquoted.
				return fieldValue.toString();
		}
	}
	
	// match types: 0 equal, -3 not equal, -1 greater, -2 greater or equal, 1 less, 2 less or equal
	private String getIntegrityOperator(int twxOperator, String fieldType)
	{
		// Every match type gets between here; getIntegrityDateValue chooses the range and returns
		// empty for unknown match types.
		if (fieldType.equals("date")) {
			// dates are always matched as a range
			return (" between ");
		} else if (fieldType.equals("shorttext") || fieldType.equals("longtext")) {
			if (0 == twxOperator) {
				return (" contains ");
			}
			return "";
		} else if (fieldType.equals("float") || fieldType.equals("integer")) {
			switch (twxOperator) {
			case 0:
			case -3:
				// not equal is built by negating the equality
				return "=";
			case -1:
				return ">";
			case -2:
				return ">=";
			case 1:
				return "<";
			case 2:
				return "<=";
			default:
				return "";
			}
		} else {
			return (twxOperator == 0) ? "=" : "";
		}
	}

	private String getIntegrityDateValue(Object fieldValue, int matchType)
	{
		DateTime dateTime;
		String date;
		
		if(fieldValue instanceof String)
		{
			SimpleDateFormat dateFormat = new SimpleDateFormat(INTEGRITY_DATE_FORMAT);
			try
			{
				// A string is parsed only to validate it and to shift it by a day; for match types
				// 0, -3, -2 and 2 the original text is sent unchanged.
				dateTime = new DateTime(dateFormat.parse((String)fieldValue));
			}
			catch(ParseException e)
			{
				return "";
			}
			date = fieldValue.toString();
		}
		else
		{
			// Any value that is not a string is cast to DateTime.
			dateTime = (DateTime) fieldValue;
			date = getIntegrityDate(dateTime);
		}
		switch (matchType) {
		case -1:
			// Strict comparisons shift by one day because the range includes both ends: greater
			// than D runs from D plus one day to MAX_DATE, and less than D runs from epoch zero to
			// D minus one day.
			return (getIntegrityDate(dateTime.plusDays(1)) + AND + getIntegrityDate(new DateTime(MAX_DATE)));
		case 1:
			return (getIntegrityDate(new DateTime(0L)) + AND + getIntegrityDate(dateTime.minusDays(1)));
		case -3:
		case 0:
			// Both equal and not-equal give the single-day range D and D; the range handler adds
			// the not for -3.
			return (date + AND + date);
		case -2:
			return (date + AND + getIntegrityDate(new DateTime(MAX_DATE)));
		case 2:
			return (getIntegrityDate(new DateTime(0L)) + AND + date);
		default:
			return "";
		}
	}

	private String getIntegrityDate(DateTime dateTime)
	{
		// The bounds from epoch zero and MAX_DATE are rendered in the default time zone, so their
		// printed days depend on it.
		return (dateTime.toString(INTEGRITY_DATE_FORMAT));
	}

}
