// Stand-in for the outside toolkit's file page manager. The stand-in parser builds the whole DOM in
// memory, so this only holds the page file it is given: it is created on construction and removed
// on close().
package oracle.xml.parser.v2;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;

import oracle.xml.scalable.PageManager;

public class FilePageManager implements PageManager {
  private final File file;
  private RandomAccessFile pages;

  /**
   * Opens the page file fileName, taken relative to the temporary directory; mode "new" empties
   * it, any other mode keeps its content.
   */
  public FilePageManager(String fileName, String mode) {
    File f = new File(fileName);
    file = f.isAbsolute() ? f : new File(System.getProperty("java.io.tmpdir"), fileName);
    try {
      pages = new RandomAccessFile(file, "rw");
      if ("new".equals(mode))
        pages.setLength(0);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public void close() {
    if (pages == null)
      return;
    try {
      pages.close();
    } catch (IOException e) {
      // the file is removed all the same
    }
    pages = null;
    file.delete();
  }
}
