/*
 * Reports handlers that bind multipart or form parameters while their effective consumes condition
 * allows neither multipart nor form-urlencoded content. Handlers are filtered by their multipart
 * or form parameters. The handler's effective consumes list is then judged by
 * hasIncompatibleMultipartConsumes, which applies allowsMultipartOrForm to each expression. A
 * handler is flagged only when no expression admits a multipart or form type.
 */
package io.github.bratevio.bootui.engine.restapi;

import io.github.bratevio.bootui.core.dto.RestApiRuleResultDto;
import io.github.bratevio.bootui.engine.advisor.AdvisorFindings;

import java.util.List;

final class MultipartAndFormConsumesCompatibilityRule extends AbstractRestApiRule {
    MultipartAndFormConsumesCompatibilityRule() {
        super(new RestApiRuleDefinition("RAPI-VER-008",
                "Multipart and form handlers must allow multipart or form media types", RestApiCategory.VERSIONING,
                "HIGH",
                "A handler binds multipart or form parameters (@RequestPart, MultipartFile, FilePart, @RestForm, "
                        + "@FormParam, or FileUpload) while its effective consumes condition excludes multipart/* "
                        + "and application/x-www-form-urlencoded. Multipart/form uploads are rejected with "
                        + "415 Unsupported Media Type, while JSON requests fail multipart resolution.",
                "Set consumes to MediaType.MULTIPART_FORM_DATA_VALUE (or "
                        + "MediaType.APPLICATION_FORM_URLENCODED_VALUE) on the handler method, or remove the "
                        + "restrictive class-level consumes declaration.",
                "https://docs.spring.io/spring-framework/reference/web/webmvc/mvc-controller/ann-requestmapping.html#mvc-ann-requestmapping-consumes"));
    }

    @Override
    RestApiRuleResultDto doEvaluate(RestApiContext context) {
        AdvisorFindings findings = new AdvisorFindings();
        for (RestApiModel.HandlerMethodModel model : context.targets(context.handlers(),
                RestApiModel.HandlerMethodModel::hasMultipartOrFormParam)) {
            List<String> effectiveConsumes = model.effectiveConsumes();
            // Handlers whose consumes list is compatible or cannot be judged are passed over
            // without a finding.
            if (!hasIncompatibleMultipartConsumes(effectiveConsumes)) {
                continue;
            }
            findings.add(model.describe()
                            + " — binds multipart/form parameter(s) but effective consumes "
                            + effectiveConsumes
                            + " excludes multipart/* and application/x-www-form-urlencoded",
                    context.location(model));
        }
        return RestApiRuleSupport.fromViolations(context, definition(), findings);
    }

    /**
     * An empty consumes list puts no restriction on content type, so it returns false. For
     * example, ["application/json"] is incompatible, while ["application/json",
     * "multipart/form-data"] is compatible because one entry allows multipart.
     */
    private static boolean hasIncompatibleMultipartConsumes(List<String> consumes) {
        // Unresolved placeholders or SpEL expressions cannot be judged statically
        if (consumes.isEmpty() || consumes.stream().anyMatch(c -> c.contains("${") || c.contains("#{"))) {
            return false;
        }
        return consumes.stream().noneMatch(MultipartAndFormConsumesCompatibilityRule::allowsMultipartOrForm);
    }

    /**
     * Decides whether a single consumes expression admits multipart or form content; a leading "!"
     * inverts the match.
     */
    private static boolean allowsMultipartOrForm(String expression) {
        String e = expression.trim();
        boolean negated = e.startsWith("!");
        String type = RestApiRuleHelp.normalizeMediaType(negated ? e.substring(1) : e);
        if (negated) {
            // A negated expression still admits multipart unless it excludes a wildcard or a
            // multipart type. So "!application/json" returns true, and "!multipart/form-data"
            // returns false.
            return !type.equals("*") && !type.equals("*/*") && !type.startsWith("multipart/");
        }
        // A positive expression must be a wildcard, a multipart type, or exactly form-urlencoded
        // after normalization.
        return type.equals("*") || type.equals("*/*")
                || type.startsWith("multipart/")
                || type.equals("application/x-www-form-urlencoded");
    }
}
