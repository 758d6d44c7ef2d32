/*
 * Creates page managers that hold paged document storage: with a connection set, each is a
 * BlobPageManager on that connection; without one, a FilePageManager for the given file name.
 * Every manager created is recorded in a list; returnPageManager drops one from the list and
 * closes it, and close closes every manager still listed. getInstance builds a new pool on each
 * call, so pools share no managers.
 */
package oracle.xquery;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import oracle.xml.parser.v2.BlobPageManager;
import oracle.xml.parser.v2.FilePageManager;
import oracle.xml.scalable.PageManager;
import oracle.xml.scalable.PageManagerPool;

public class XQPageManagerPool implements PageManagerPool {
    private Connection connection = null;
    private ArrayList pageManagers = null;

    private XQPageManagerPool() {
        pageManagers = new ArrayList();
    }

    public static XQPageManagerPool getInstance() {
        return  new XQPageManagerPool();
    }

    /** With a connection, pages go to temporary BLOBs of its database instead of files. */
    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public PageManager getPageManager(String fileName) {
        PageManager pageManager = null;
        if (connection != null) {
            try {
                pageManager =  new BlobPageManager(connection);
                pageManagers.add(pageManager);
            } catch (SQLException e) {
                pageManager = null;
            }
        } else {
            pageManager =  new FilePageManager(fileName, "new");
            pageManagers.add(pageManager);
        }
        return pageManager;
    }
    
    /**
     * With no connection there is no file name to fall back on, so this form returns null unless a
     * connection has been set.
     */
    public PageManager getPageManager() {
        PageManager pageManager = null;
        if (connection != null) {
            try {
                pageManager =  new BlobPageManager(connection);
                pageManagers.add(pageManager);
            } catch (SQLException e) {
                pageManager = null;
            }
        }
        return pageManager;
    }
    
    public void returnPageManager(PageManager pageManager) {
        int pos;
        if ( (pos = pageManagers.indexOf(pageManager)) != -1)
            pageManagers.remove(pos);
        // The manager is closed even when this pool did not record it.
        pageManager.close();
    }
    
    public void close () {
        int size = pageManagers.size();
        for (int i = 0; i < size; i++) {
            ((PageManager) pageManagers.get(i)).close();
        }
    }
}
