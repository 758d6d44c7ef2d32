// Stand-in for the outside toolkit's page manager interface (storage behind a paged DOM).
package oracle.xml.scalable;

public interface PageManager {
  /** Releases the pages and the storage that holds them. */
  void close();
}
