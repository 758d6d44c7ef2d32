// Stand-in for the outside toolkit's pool of page managers, as XQPageManagerPool implements it.
package oracle.xml.scalable;

public interface PageManagerPool {
  /** A page manager keeping its pages under the given file name. */
  PageManager getPageManager(String fileName);

  PageManager getPageManager();

  void returnPageManager(PageManager pageManager);

  void close();
}
