package com.lorlevik.alm.ilm.extension.constraints;

import com.thingworx.data.util.InfoTableInstanceFactory;
import com.thingworx.logging.LogUtilities;
import com.thingworx.types.InfoTable;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import org.slf4j.Logger;

/**
 * A {@link ValidationResultCollection} holds multiple {@link ValidationResult}
 * entity. The collection has a special role in the collection-based
 * implementation of the SHACL specification. It holds {@link ValidationResult}
 * instances that describe violations of an attribute of an object against a
 * {@link Constraint} within a {@link Shape}. Each constraint is registered while
 * doing conformity check on a object's attribute and either violates or
 * validates the constraint. Because there is a hierarchical dependency between
 * {@link NodeShape} and {@link PropertyShape} one {@link ValidationResult}
 * instance may have further nested {@link ValidationResult} instances. This
 * then opens the {@link ValidationResult} instance of nested structure out into
 * a flat collection of {@link ValidationResult} instances whereby the
 * {@link ValidationResult} has the nested instance description as a field.
 */
public class ValidationResultCollection extends ValidationResult implements Collection<ValidationResult> {

	/** Logger for {@link ValidationResultCollection}. */
	private static Logger logger = LogUtilities.getInstance().getApplicationLogger(ValidationResultCollection.class);

	/** The adaptee collection. */
	private Collection<ValidationResult> collectionAdaptee;

	/**
	 * Instantiates a new {@link ValidationResultCollection}.
	 */
	public ValidationResultCollection() {
		// Because this is a HashSet, duplicates are decided by equals/hashCode of
		// ValidationResult. Iteration order, and therefore row order in toInfoTable, is
		// unspecified.
		this.collectionAdaptee = new HashSet<ValidationResult>();
		// An empty collection reports INFO. The severity always equals the highest member
		// severity, kept up to date by add and updateSeverity.
		this.severity = Severity.INFO;
	}

	/**
	 * Gets {@code ValidationResultCollection} instance in an {@link InfoTable} format.
	 *
	 * Loops over all instances of {@link ValidationResult} in the wrapping collection
	 * and constructs an {@link InfoTable} instance from all entries of severity
	 * Violation.
	 *
	 * @return InfoTable containing the rows of all violations
	 */
	@Override
	public InfoTable toInfoTable() throws Exception {
		InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape(returnRepresentingDataShape());
		// Only VIOLATION members contribute rows. A member whose conversion throws is logged at
		// debug level and skipped, so the table can silently lack rows.
		collectionAdaptee.forEach(validationResult -> {
			try {
				if (validationResult.getSeverity().compareTo(Severity.VIOLATION) == 0) {
					result.addRowsFrom(validationResult.toInfoTable(), false);
				}
			} catch (Exception e) {
				logger.debug("Caught exception when adding rows to InfoTable: " + e.getMessage());
			}
		});
		return result;
	}

	@Override
	public Severity getSeverity() {
		return this.severity;
	}

	@Override
	public void setSeverity(Severity violation) {
		// Goes through the superclass so the ViolationType field of this collection's own row
		// stays in sync with the severity field.
		super.setSeverity(violation);
	}

	// ADAPTEE

	@Override
	public int size() {
		return this.collectionAdaptee.size();
	}

	@Override
	public boolean isEmpty() {
		return this.collectionAdaptee.isEmpty();
	}

	@Override
	public boolean contains(Object object) {
		return this.collectionAdaptee.contains(object);
	}

	@Override
	public Iterator<ValidationResult> iterator() {
		return this.collectionAdaptee.iterator();
	}

	@Override
	public Object[] toArray() {
		return this.collectionAdaptee.toArray();
	}

	@Override
	public <T> T[] toArray(T[] array) {
		return this.collectionAdaptee.toArray(array);
	}

	@Override
	public boolean add(ValidationResult result) {
		boolean added = false;
		if (result != null) {
			// Severity only ever rises here, so a single add needs no full recomputation. It is
			// raised even when the HashSet rejects the element as already present.
			if (result.getSeverity().ordinal() > this.getSeverity().ordinal())
				this.setSeverity(result.getSeverity());
			// A null argument is ignored and reported as not added.
			added = this.collectionAdaptee.add(result);
		}
		return added;
	}

	/**
	 * Chosen over add(ValidationResult) only when the static type is ValidationResultCollection.
	 * It merges the members instead of adding the collection as a single element.
	 */
	public boolean add(ValidationResultCollection collection) {
		boolean result = false;
		if (collection != null) {
			result = this.collectionAdaptee.addAll(collection);
			// A full recompute is needed because the merged members may raise the severity.
			this.updateSeverity();
		}
		return result;
	}

	@Override
	public boolean remove(Object object) {
		boolean result = this.collectionAdaptee.remove(object);
		// Removal can lower the maximum, so severity is recomputed from the remaining members.
		this.updateSeverity();
		return result;
	}

	private void updateSeverity() {
		// Resets to INFO first, so an empty collection ends at INFO, then raises to the maximum
		// member severity.
		this.setSeverity(Severity.INFO);
		this.collectionAdaptee.forEach(validationResult -> {
			if (validationResult.getSeverity().ordinal() > this.getSeverity().ordinal())
				this.setSeverity(validationResult.getSeverity());
		});
	}

	@Override
	public boolean containsAll(Collection<?> validationResults) {
		return this.collectionAdaptee.containsAll(validationResults);
	}

	@Override
	public boolean addAll(Collection<? extends ValidationResult> validationResults) {
		// A null argument changes nothing but still returns true, unlike add, which returns false
		// for null.
		boolean result = true;
		if (validationResults != null) {
			result = this.collectionAdaptee.addAll(validationResults);
			this.updateSeverity();
		}
		return result;
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		boolean result = this.collectionAdaptee.removeAll(collection);
		this.updateSeverity();
		return result;
	}

	@Override
	public boolean retainAll(Collection<?> collection) {
		boolean result = this.collectionAdaptee.retainAll(collection);
		this.updateSeverity();
		return result;
	}

	@Override
	public void clear() {
		// Setting severity before clearing is safe because an empty collection is always INFO.
		this.setSeverity(Severity.INFO);
		this.collectionAdaptee.clear();
	}

	@Override
	public InfoTable getObject() {
		// Concatenates the Root rows of VIOLATION members only, into a table with no data shape.
		// Its row order follows the unordered HashSet.
		InfoTable result = new InfoTable();
		for (ValidationResult validationResult : collectionAdaptee) {
			if (validationResult.getSeverity() == Severity.VIOLATION) {
				result.addRowsFrom(validationResult.getObject(), false);
			}
		}
		return result;
	}
}
