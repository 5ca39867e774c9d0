/*
 * Memory rule that reports too many live dynamic ClassLoader instances or generated proxy classes,
 * using aggregate counts from the context's heap-content data. evaluateRule skips when no
 * histogram is available, returns noTargets when the histogram is empty and no instances are
 * counted, and otherwise runs two independent threshold checks that each add messages. Reaching
 * either MEDIUM threshold makes the whole violation MEDIUM, otherwise it is LOW, and no messages
 * means a pass.
 */
package io.github.bratevio.bootui.engine.memory;

import io.github.bratevio.bootui.core.dto.HeapClassHistogramEntryDto;

import java.util.ArrayList;
import java.util.List;

/** Detects heap-content runtime-generation patterns in the full histogram aggregate. */
final class ClassLoaderAndProxyBloatRule extends AbstractMemoryRule {

  private static final long LOW_CLASSLOADER_THRESHOLD = 50L;
  private static final long MEDIUM_CLASSLOADER_THRESHOLD = 250L;
  private static final int LOW_PROXY_CLASS_THRESHOLD = 5_000;
  private static final int MEDIUM_PROXY_CLASS_THRESHOLD = 10_000;
  private static final int MAX_REPORTED_LOADERS = 5;

  /**
   * Registers the rule id, heap-content category and default severity LOW with the base class.
   */
  ClassLoaderAndProxyBloatRule() {
    super(
        new MemoryRuleDefinition(
            "MEM-CONTENT-005",
            "High count of live dynamic ClassLoaders or generated proxy classes",
            MemoryCategory.HEAP_CONTENT,
            "LOW",
            "Aggregates the full GC.class_histogram before top-200 display truncation to detect "
                + "live dynamic ClassLoader accumulation (at least 50 instances at LOW, 250 at "
                + "MEDIUM) or excessive generated proxy classes ($$SpringCGLIB$$, "
                + "$$EnhancerBy, $ByteBuddy$, $Proxy at least 5,000 classes at LOW, 10,000 at MEDIUM). "
                + "Leaked classloaders and uncached runtime proxy generation retain class "
                + "metadata and can exhaust Metaspace or Compressed Class Space long before "
                + "individual loader instances appear in the top 200 classes by shallow bytes.",
            "Reuse ClassLoader instances, close URLClassLoaders when unloading plugins or scripts, and cache dynamically generated proxy classes instead of creating new enhancer/proxy classes per request or operation.",
            "https://docs.oracle.com/en/java/javase/21/troubleshoot/troubleshooting-memory-leaks.html"));
  }

  @Override
  MemoryEvaluation evaluateRule(MemoryContext context) {
    MemoryContext.HeapContentData content = context.heapContent();
    if (!content.available()) {
      return skipped(
          "No class histogram is available; run Heap Dump analysis or re-scan to collect one.");
    }
    // Both an empty histogram and a non-positive instance total are needed for noTargets; either
    // alone still runs the checks.
    if (content.histogram().isEmpty() && content.totalInstances() <= 0L) {
      return noTargets();
    }

    List<String> messages = new ArrayList<>();
    boolean mediumSeverity = false;

    // Uses the aggregate loader count, so e.g. 300 instances across many loader classes gives
    // MEDIUM even if no class holds many.
    long loaderInstances = content.dynamicClassLoaderInstances();
    if (loaderInstances >= LOW_CLASSLOADER_THRESHOLD) {
      if (loaderInstances >= MEDIUM_CLASSLOADER_THRESHOLD) {
        mediumSeverity = true;
      }
      List<HeapClassHistogramEntryDto> loaders = content.classLoaderEntries();
      // Reports up to five loader classes that alone reach 50 instances, in the order
      // classLoaderEntries supplies them.
      List<HeapClassHistogramEntryDto> dominantLoaders =
          loaders.stream()
              .filter(entry -> entry.instances() >= LOW_CLASSLOADER_THRESHOLD)
              .limit(MAX_REPORTED_LOADERS)
              .toList();
      if (!dominantLoaders.isEmpty()) {
        for (HeapClassHistogramEntryDto loader : dominantLoaders) {
          messages.add(
              loader.className()
                  + " has "
                  + loader.instances()
                  + " live instances ("
                  + MemoryFormat.bytes(loader.bytes())
                  + " shallow) in the class histogram; accumulation of dynamic ClassLoaders can "
                  + "retain class metadata and exhaust Metaspace.");
        }
      } else {
        // Fallback when the total reaches 50 but no single class does, e.g. 60 instances as three
        // classes of 20; the first entry is named as largest and the class count takes the larger
        // of counted and listed classes.
        String largest =
            loaders.isEmpty()
                ? ""
                : " (largest: "
                    + loaders.get(0).className()
                    + " with "
                    + loaders.get(0).instances()
                    + " instances)";
        messages.add(
            loaderInstances
                + " live dynamic ClassLoader instances across "
                + Math.max(content.dynamicClassLoaderClassCount(), loaders.size())
                + " loader classes in the class histogram"
                + largest
                + "; accumulation of dynamic ClassLoaders can retain class metadata and exhaust "
                + "Metaspace.");
      }
    }

    // e.g. 7,000 proxy classes adds a message at LOW, raised to MEDIUM only if this or the loader
    // check reached its MEDIUM threshold.
    int proxyClasses = content.generatedProxyClassCount();
    if (proxyClasses >= LOW_PROXY_CLASS_THRESHOLD) {
      if (proxyClasses >= MEDIUM_PROXY_CLASS_THRESHOLD) {
        mediumSeverity = true;
      }
      messages.add(
          proxyClasses
              + " generated proxy classes ($$SpringCGLIB$$, $ByteBuddy$, $Proxy) are live across "
              + content.generatedProxyInstances()
              + " instances ("
              + MemoryFormat.bytes(content.generatedProxyBytes())
              + " shallow) in the full class histogram; excessive runtime proxy generation can "
              + "exhaust Metaspace and Compressed Class Space.");
    }

    if (messages.isEmpty()) {
      return pass();
    }
    // A single MEDIUM finding lifts the severity for all messages reported together.
    return violation(context, mediumSeverity ? "MEDIUM" : "LOW", messages);
  }
}
