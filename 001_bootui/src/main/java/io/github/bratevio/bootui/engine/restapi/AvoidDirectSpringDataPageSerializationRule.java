/*
 * Reports Spring handlers that serialize a Spring Data Page straight into the response body when
 * no VIA_DTO page serialization setting is found. It checks two places: the handler model and the
 * application-wide evidence. In a JAX-RS context it does not inspect handlers and returns the
 * shared Spring Data pagination result instead.
 */
package io.github.bratevio.bootui.engine.restapi;

import io.github.bratevio.bootui.core.dto.RestApiRuleResultDto;

final class AvoidDirectSpringDataPageSerializationRule extends AbstractRestApiRule {
    AvoidDirectSpringDataPageSerializationRule() {
        super(new RestApiRuleDefinition("RAPI-PAGE-004",
                "Avoid direct Spring Data Page serialization without VIA_DTO", RestApiCategory.PAGINATION, "LOW",
                "A Spring handler returns org.springframework.data.domain.Page directly without "
                        + "@EnableSpringDataWebSupport(pageSerializationMode = VIA_DTO) "
                        + "(or spring.data.web.pageable.serialization-mode=via_dto). Direct PageImpl "
                        + "serialization exposes unstable internal structure and logs a runtime warning in "
                        + "Spring Data.",
                "Return org.springframework.data.web.PagedModel<T>, or configure "
                        + "@EnableSpringDataWebSupport(pageSerializationMode = PageSerializationMode.VIA_DTO) / "
                        + "spring.data.web.pageable.serialization-mode=via_dto.",
                "https://docs.spring.io/spring-data/commons/reference/repositories/core-extensions.html"));
    }

    @Override
    RestApiRuleResultDto doEvaluate(RestApiContext context) {
        // JAX-RS applications have no Spring Data web page serialization to configure, so the
        // whole context gets one result from RestApiRuleSupport.
        if (context.jaxRs()) {
            return RestApiRuleSupport.springDataPagination(definition());
        }
        // The second predicate repeats the first and adds the VIA_DTO checks. A Page-returning
        // handler is reported only when both the handler-level flag and the context evidence flag
        // are false. If either one is set, the handler no longer counts as a violation.
        return handlersMatching(context,
                m -> !m.jaxRs() && m.serializesBody() && m.returnsSpringDataPage(),
                m -> !m.jaxRs() && m.serializesBody() && m.returnsSpringDataPage()
                        && !m.springDataPageViaDtoConfigured()
                        && !context.evidence().springDataPageViaDtoConfigured(),
                "returns org.springframework.data.domain.Page directly without "
                        + "@EnableSpringDataWebSupport(pageSerializationMode = VIA_DTO) or PagedModel");
    }
}
