package dom.replay;

import kotlin.collections.CollectionsKt;

public final class DocumentFactory {
  // Wraps the given node in <html><body>...</body></html>.
  public static final ElementNode wrapInDocument(ElementNode root) {
    // Body is built first because html takes it as its only child.
    final var body = new ElementNode(
        ElementNode.nodeId, "body", null, CollectionsKt.listOf(root), 116);

    // The html element always gets id 0, unlike body.
    return new ElementNode(0, "html", null, CollectionsKt.listOf(body), 117);
  }
}
