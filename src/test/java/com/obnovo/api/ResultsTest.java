/*
 * The checks behind a registration and a change request: ConfigResource's build-time checks,
 * snapshot and result revisions, rejections and message truncation.
 */
package com.obnovo.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

class ResultsTest {

    /**
     * Every method throws, so a build that called the provider would fail the test. validate is
     * not overridden, so ConfigProvider must give it a body.
     */
    private static final ConfigProvider PROVIDER = new ConfigProvider() {
        @Override
        public com.obnovo.api.schema.ConfigSchema describe() {
            throw new UnsupportedOperationException();
        }

        @Override
        public ConfigSnapshot read() {
            throw new UnsupportedOperationException();
        }

        @Override
        public ApplyResult apply(ApplyContext ctx) {
            throw new UnsupportedOperationException();
        }
    };

    @Test
    void resourceChecksItsIdAndTextsWhenBuilt() {
        // The id is checked as soon as the builder is made; "bad id" holds a space.
        assertThrows(IllegalArgumentException.class, () -> ConfigResource.builder("bad id"));
        ConfigResource.Builder builder = ConfigResource.builder("survival");
        // Building without a provider fails with NullPointerException.
        assertThrows(NullPointerException.class, builder::build);
        // The same builder is changed step by step, so each later build keeps the provider and the
        // texts set before it. A blank display name is refused.
        assertThrows(IllegalArgumentException.class, builder.provider(PROVIDER).displayName(" ")::build);
        // A display name of 81 characters is too long.
        assertThrows(IllegalArgumentException.class, builder.displayName("x".repeat(81))::build);
        // A blank description is refused, while null at the end clears it. toString shows only the
        // id.
        assertThrows(IllegalArgumentException.class, builder.displayName("Survival").description(" ")::build);
        assertEquals("ConfigResource[survival]", builder.description(null).build().toString());
    }

    @Test
    void revisionsAreChecked() {
        ConfigValues values = ConfigValues.empty();
        // A revision may not hold a space or be empty, and 129 characters is too long; 128 passes,
        // as checked below.
        assertThrows(IllegalArgumentException.class, () -> ConfigSnapshot.of(values, "v 2"));
        assertThrows(IllegalArgumentException.class, () -> ConfigSnapshot.of(values, ""));
        assertThrows(IllegalArgumentException.class, () -> ConfigSnapshot.of(values, "r".repeat(129)));
        // Result revisions follow the same rule as snapshot revisions.
        assertThrows(IllegalArgumentException.class, () -> ApplyResult.applied(""));
        assertThrows(IllegalArgumentException.class, () -> ApplyResult.conflict("r".repeat(129)));
        // Paths that need a restart must be well-formed ConfigPath paths, and "a..b" is not.
        assertThrows(IllegalArgumentException.class,
                () -> ApplyResult.savedRestartRequired("r2", "restart", List.of("a..b")));
        assertEquals("r".repeat(128), ApplyResult.applied("r".repeat(128)).newRevision());
    }

    @Test
    void aRejectionNeedsAnError() {
        // A rejection needs at least one issue, so a valid result is refused.
        assertThrows(IllegalArgumentException.class, () -> ApplyResult.rejected(ValidationResult.ok()));
        ApplyResult rejected = ApplyResult.rejected("Broken");
        // A rejection made from a message alone puts it at the root path "".
        assertEquals(List.of(new ValidationIssue("", "Broken")), rejected.issues());
        assertEquals(ApplyStatus.REJECTED, rejected.status());
    }

    @Test
    void longMessagesAreCut() {
        // A message of 1001 characters is cut to its first 1000.
        assertEquals(1000, ApplyResult.failed("x".repeat(1001)).message().length());
        // A short message is kept as it is.
        assertEquals("saved", ApplyResult.applied("r1", "saved").message());
    }

    @Test
    void validationCollectsEveryIssueInOrder() {
        ValidationResult.Builder builder = ValidationResult.builder().error("b", "second").error("a", "first");
        // The result copies the issues, so the error added next does not show up in it.
        ValidationResult result = builder.build();
        builder.error("c", "later");
        // Issues keep the order in which they were reported, not the order of their paths.
        assertEquals(List.of(new ValidationIssue("b", "second"), new ValidationIssue("a", "first")), result.issues());
        // The issue list cannot be changed.
        assertThrows(UnsupportedOperationException.class, () -> result.issues().clear());
    }
}
