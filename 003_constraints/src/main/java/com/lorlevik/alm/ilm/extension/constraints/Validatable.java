/*
 * Declares the per-object validation contract, the field names used in violation rows, and three
 * error levels with their display strings.
 */
package com.lorlevik.alm.ilm.extension.constraints;

import com.thingworx.types.collections.ValueCollection;

public interface Validatable {
    
    String VIOLATION_TYPE_FIELD = "ViolationType";
    String VIOLATION_ROOT_FIELD = "Root";
    String VIOLATING_ATTRIBUTE_FIELD = "ViolatingAttribute";
    String VIOLATING_VALUE_FIELD = "ViolatingValue";
    String VIOLATING_CONSTRAINT_FIELD = "ViolatingConstraint";
    String VIOLATING_DETAILS_FIELD = "Details";
    String VIOLATING_MESSAGE_FIELD = "Message";
    enum ErrorLevel {
        INFO("Info"), WARNING("Warning"), ERROR("Error");
        private String errorLevel;
        ErrorLevel(String error) {
            errorLevel = error;
        }

        public String errorLevel() {
            return errorLevel;
        }
    }
    /**
     * Takes one object row and returns its ValidationResult; implementations may throw on input
     * they cannot check.
     */
    ValidationResult validate(ValueCollection object) throws Exception;
}
