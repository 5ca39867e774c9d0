/*
 * Turns a Bean Validation exception, found up to eight levels down a cause chain, into sorted
 * diagnostics of target type, field path and reason. resolvePathAndTarget splits a method path
 * into method, parameter and property nodes and rebuilds a generic path. resolveTargetType then
 * picks the type to report under, using reflection over the root bean's public methods. The reason
 * is the constraint annotation's simple name.
 */
package io.github.bratevio.bootui.engine.exceptions;

import io.github.bratevio.bootui.core.dto.BindingDiagnosticDto;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.ConstraintViolationException;
import jakarta.validation.ElementKind;
import jakarta.validation.Path;
import jakarta.validation.metadata.ConstraintDescriptor;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Best-effort reader for Jakarta Bean Validation exceptions. Uses {@link ElementKind}
 * along the property path so violations cascaded into a parameter-level object aggregate
 * under the parameter's concrete POJO type (e.g. {@code CreatePet}) instead of the method
 * parameter list (e.g. {@code PetController#createPet}).
 */
final class ConstraintViolationReader {

	/**
	 * Bounds the cause walk so a cycle longer than one link cannot loop forever.
	 */
	private static final int MAX_CAUSE_DEPTH = 8;

	private ConstraintViolationReader() {
	}

	/**
	 * Returns the first non-empty list met along the cause chain, or an empty list; contextHandler
	 * only names the target when no better type is found.
	 */
	static List<BindingDiagnosticDto> extract(Throwable throwable, String contextHandler) {
		Throwable current = throwable;
		for (int depth = 0; depth < MAX_CAUSE_DEPTH && current != null; depth++) {
			if (current instanceof ConstraintViolationException cve) {
				List<BindingDiagnosticDto> diagnostics = extractFromException(cve, contextHandler);
				if (!diagnostics.isEmpty()) {
					return diagnostics;
				}
			}
			Throwable cause = current.getCause();
			// A self-referencing cause ends the walk early.
			if (cause == current) {
				break;
			}
			current = cause;
		}
		return List.of();
	}

	private static List<BindingDiagnosticDto> extractFromException(
			ConstraintViolationException exception,
			String contextHandler) {
		Set<ConstraintViolation<?>> violations = exception.getConstraintViolations();
		// No violations means no diagnostics, so extract keeps looking further down the chain.
		if (violations == null || violations.isEmpty()) {
			return List.of();
		}
		List<BindingDiagnosticDto> results = new ArrayList<>(violations.size());
		for (ConstraintViolation<?> violation : violations) {
			if (violation == null) {
				continue;
			}
			PathAndTarget pathAndTarget = resolvePathAndTarget(violation, contextHandler);
			String reason = resolveReason(violation.getConstraintDescriptor());
			results.add(new BindingDiagnosticDto(pathAndTarget.targetType(), pathAndTarget.fieldPath(), reason));
		}
		// The violations come from a Set with no fixed order; sorting by path, reason and type
		// makes the output repeatable.
		results.sort(Comparator.comparing(BindingDiagnosticDto::fieldPath)
				.thenComparing(BindingDiagnosticDto::reason)
				.thenComparing(BindingDiagnosticDto::targetType));
		return results;
	}

	private static String resolveReason(ConstraintDescriptor<?> descriptor) {
		if (descriptor != null) {
			Annotation annotation = descriptor.getAnnotation();
			if (annotation != null && annotation.annotationType() != null) {
				String simpleName = annotation.annotationType().getSimpleName();
				if (!simpleName.isEmpty()) {
					return ExceptionStore.truncateDiagnostic(simpleName);
				}
			}
		}
		// Used when the descriptor or annotation is missing or its simple name is empty.
		return "ConstraintViolation";
	}

	private static PathAndTarget resolvePathAndTarget(
			ConstraintViolation<?> violation,
			String contextHandler) {
		Path path = violation.getPropertyPath();
		List<Path.Node> nodes = new ArrayList<>();
		if (path != null) {
			for (Path.Node node : path) {
				if (node != null) {
					nodes.add(node);
				}
			}
		}
		Class<?> rootBeanClass = violation.getRootBeanClass();
		Object leafBean = violation.getLeafBean();
		String methodName = null;
		String parameterName = null;
		int propertyStart = 0;
		// A leading METHOD or CONSTRUCTOR node marks executable validation. For createPet.pet.name
		// with kinds METHOD, PARAMETER, PROPERTY, the method is createPet, the parameter is pet
		// and propertyStart is 2, so the path is name.
		if (!nodes.isEmpty()
				&& (nodes.get(0).getKind() == ElementKind.METHOD
						|| nodes.get(0).getKind() == ElementKind.CONSTRUCTOR)) {
			methodName = nodes.get(0).getName();
			propertyStart = 1;
			if (nodes.size() > 1 && nodes.get(1).getKind() == ElementKind.PARAMETER) {
				parameterName = nodes.get(1).getName();
				if (nodes.size() > 2) {
					Path.Node possibleContainer = nodes.get(2);
					propertyStart = 2;
					// Keep the parameter name in the path when the next node is an element of it
					if (possibleContainer.isInIterable()
							&& (possibleContainer.getKind() == ElementKind.CONTAINER_ELEMENT
									|| possibleContainer.getKind() == ElementKind.BEAN
									|| isSyntheticElementName(possibleContainer.getName()))) {
						// The node is an element of the parameter itself, for example pets
						// followed by an indexed CONTAINER_ELEMENT. Starting at 1 yields pets[*]
						// and leaves hasPropertyPath false.
						propertyStart = 1;
					}
				}
			}
		}
		StringBuilder cleanPath = new StringBuilder();
		for (int i = propertyStart; i < nodes.size(); i++) {
			Path.Node node = nodes.get(i);
			// Indices collapse to [*] so every element shares one path; map keys stay visible as
			// ['key'].
			if (node.isInIterable()) {
				if (node.getIndex() != null) {
					cleanPath.append("[*]");
				}
				else if (node.getKey() != null) {
					cleanPath.append("['").append(ExceptionStore.truncateDiagnosticKey(node.getKey())).append("']");
				}
				else {
					cleanPath.append("[*]");
				}
			}
			String name = node.getName();
			// Bean, container-element and angle-bracketed nodes add no name. A dot follows only
			// earlier text, so an indexed property gives [*].name.
			if (name != null
					&& !name.isBlank()
					&& node.getKind() != ElementKind.BEAN
					&& node.getKind() != ElementKind.CONTAINER_ELEMENT
					&& !isSyntheticElementName(name)) {
				if (!cleanPath.isEmpty()) {
					cleanPath.append('.');
				}
				cleanPath.append(name);
			}
		}
		String fieldPath;
		// Fallbacks in order are the rebuilt path, the raw path text when nothing was rebuilt, the
		// parameter name, then (object).
		if (!cleanPath.isEmpty()) {
			fieldPath = ExceptionStore.normalizeNumericIndices(cleanPath.toString());
		}
		else if (path != null && !path.toString().isBlank()) {
			fieldPath = ExceptionStore.normalizeNumericIndices(path.toString());
		}
		else if (parameterName != null) {
			fieldPath = parameterName;
		}
		else {
			fieldPath = "(object)";
		}
		// A propertyStart of 2 means the violation sits below the parameter, not on it.
		String targetType = resolveTargetType(rootBeanClass, leafBean, methodName, parameterName,
				propertyStart >= 2, contextHandler);
		return new PathAndTarget(targetType, fieldPath);
	}

	private static String resolveTargetType(
			Class<?> rootBeanClass,
			Object leafBean,
			String methodName,
			String parameterName,
			boolean hasPropertyPath,
			String contextHandler) {
		// Inside a parameter object, the declared parameter type is reported. If that type is
		// missing or is a collection or map, the leaf bean's class is used instead, unless the
		// leaf is the root class or itself a collection or map.
		if (hasPropertyPath) {
			Class<?> parameterType = findParameterType(rootBeanClass, methodName, parameterName);
			if (parameterType != null && !isCollectionOrMap(parameterType)) {
				return ExceptionStore.simpleTypeName(parameterType);
			}
			if (leafBean != null
					&& (rootBeanClass == null || leafBean.getClass() != rootBeanClass)) {
				if (!isCollectionOrMap(leafBean.getClass())) {
					return ExceptionStore.simpleTypeName(leafBean.getClass());
				}
			}
		}
		// Method-level violations not resolved above report the handler, else Root#method, for
		// example PetController#createPet.
		if (methodName != null) {
			if (contextHandler != null && !contextHandler.isBlank()) {
				return ExceptionStore.truncateDiagnostic(contextHandler);
			}
			if (rootBeanClass != null) {
				return ExceptionStore.simpleTypeName(rootBeanClass) + "#" + methodName;
			}
		}
		// Plain bean validation reports the root class; the last fallbacks are the leaf class, the
		// handler, then Object.
		if (rootBeanClass != null) {
			return ExceptionStore.simpleTypeName(rootBeanClass);
		}
		if (leafBean != null && !isCollectionOrMap(leafBean.getClass())) {
			return ExceptionStore.simpleTypeName(leafBean.getClass());
		}
		if (contextHandler != null && !contextHandler.isBlank()) {
			return ExceptionStore.truncateDiagnostic(contextHandler);
		}
		return "Object";
	}

	/**
	 * Scans public methods, inherited ones included, by name. It returns the type of the first
	 * parameter whose reflected name matches, or whose position matches an argN name as produced
	 * when parameter names are not retained; among overloads the first match found wins.
	 */
	private static Class<?> findParameterType(Class<?> rootBeanClass, String methodName, String parameterName) {
		if (rootBeanClass == null || methodName == null || parameterName == null) {
			return null;
		}
		try {
			for (Method method : rootBeanClass.getMethods()) {
				if (!methodName.equals(method.getName())) {
					continue;
				}
				Parameter[] parameters = method.getParameters();
				for (int index = 0; index < parameters.length; index++) {
					if (parameterName.equals(parameters[index].getName())
							|| parameterName.equals("arg" + index)) {
						return parameters[index].getType();
					}
				}
			}
		}
		catch (RuntimeException | LinkageError ignored) {
			// Reflection failures count as not found.
			return null;
		}
		return null;
	}

	/**
	 * Collection and map types are refused as report types, so callers fall through to the next
	 * candidate.
	 */
	private static boolean isCollectionOrMap(Class<?> type) {
		return Iterable.class.isAssignableFrom(type)
				|| Map.class.isAssignableFrom(type);
	}

	private static boolean isSyntheticElementName(String name) {
		return name != null && name.startsWith("<") && name.endsWith(">");
	}

	/**
	 * Pairs the reported type with the rebuilt field path.
	 */
	private record PathAndTarget(String targetType, String fieldPath) {
	}
}
