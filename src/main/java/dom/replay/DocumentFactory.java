/*
 * Builds a two-level html/body element tree around one given node, with empty attribute maps on
 * both wrappers.
 */
package dom.replay;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

public final class DocumentFactory {
  // Wraps the given node in <html><body>...</body></html>.
  public static final ElementNode wrapInDocument(ElementNode root) {
    // The body's id comes from the shared static ElementNode.nodeId field.
    final var body = new ElementNode(
        ElementNode.nodeId, "body", MapsKt.emptyMap(), CollectionsKt.listOf(root));

    // The html wrapper always gets id 0.
    return new ElementNode(0, "html", MapsKt.emptyMap(), CollectionsKt.listOf(body));
  }
}
