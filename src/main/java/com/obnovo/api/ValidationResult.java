/*
 * Immutable outcome of a validation: the issues found, in the order they were reported. It is
 * valid exactly when there is no issue. ok and error cover the common single cases, and the
 * Builder collects several issues, as SectionMapper.validate does for a whole value tree.
 */
package com.obnovo.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of validating proposed values.
 */
public final class ValidationResult {

    /** Shared instance without issues. */
    private static final ValidationResult OK = new ValidationResult(List.of());

    private final List<ValidationIssue> issues;

    private ValidationResult(List<ValidationIssue> issues) {
        // A copy, so a builder that goes on collecting does not change results it already built.
        this.issues = List.copyOf(issues);
    }

    /** A result without issues. */
    public static ValidationResult ok() {
        return OK;
    }

    /**
     * A result with one issue.
     *
     * @param path the path of the value ({@code ""} is the root)
     * @param message what is wrong
     */
    public static ValidationResult error(String path, String message) {
        return builder().error(path, message).build();
    }

    /** Starts collecting issues. */
    public static Builder builder() {
        return new Builder();
    }

    /** Whether no issue was found. */
    public boolean isValid() {
        return issues.isEmpty();
    }

    /** The issues in the order they were reported (immutable). */
    public List<ValidationIssue> issues() {
        return issues;
    }

    @Override
    public String toString() {
        return "ValidationResult" + issues;
    }

    /** Collects issues; methods return the builder for chaining, build with {@link #build()}. */
    public static final class Builder {

        private final List<ValidationIssue> issues = new ArrayList<>();

        private Builder() {
        }

        /**
         * Adds an issue.
         *
         * @param path the path of the value ({@code ""} is the root)
         * @param message what is wrong
         * @return this builder
         */
        public Builder error(String path, String message) {
            issues.add(new ValidationIssue(path, message));
            return this;
        }

        /** Creates the result from the issues collected so far. */
        public ValidationResult build() {
            return new ValidationResult(issues);
        }
    }
}
