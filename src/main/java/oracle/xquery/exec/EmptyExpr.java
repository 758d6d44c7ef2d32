package oracle.xquery.exec;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xquery.XQException;

import org.xml.sax.InputSource;

/**
 * The SQL source of ora:view and of the SQL pushdown. Its SQL runs with the values of the children
 * bound as parameters, in order, each first converted to its argument type when one is set. A
 * result whose first column is a CLOB gives one parsed document per row (a second column names its
 * uri); any other result gives one ROW element per row, with one child element per non-null column.
 */
public final class EmptyExpr extends Expr {

    // the connection of the source created last, as compileDbFunction reads it
    private static Connection current;

    private Connection connection;
    private String sql;
    // the declared types of the children, as the pushed-down function gives them; null for none
    private OXMLSequenceType[] argTypes;

    /**
     * Opens the connection that the JNDI name jndiName stands for, a DataSource or a Connection;
     * when the name cannot be looked up, getConnection() gives null.
     */
    public EmptyExpr(String jndiName, String query) {
        sql = query;
        try {
            Object bound = new InitialContext().lookup(jndiName);
            connection = (bound instanceof DataSource) ? ((DataSource) bound).getConnection()
                                                       : (Connection) bound;
        } catch (Exception e) {
            connection = null;
        }
        current = connection;
    }

    public EmptyExpr(Connection connection, String text) {
        this.connection = connection;
        sql = text;
        current = connection;
    }

    public EmptyExpr() {
    }

    public EmptyExpr(Connection connection, String text, Expr[] exprs) {
        super(exprs);
        this.connection = connection;
        sql = text;
        current = connection;
    }

    public static Connection getConnection() {
        return current;
    }

    public final void setArgTypes(OXMLSequenceType[] types) {
        argTypes = types;
    }

    @Override
    public final Expr optimize(OptimizeContext context) {
        return this;
    }

    /**
     * Always returns false.
     */
    public static boolean isEmpty() {
        return false;
    }

    public static Expr emptyExpr() {
        return null;
    }

    @Override
    public final ItemCursor createCursor(final QueryState state) {
        return new ItemCursor() {
            PreparedStatement statement = null;
            ResultSet rows = null;
            boolean clob;

            public final void reset() {
                close();
                try {
                    statement = connection.prepareStatement(sql);
                    for (int i = 0; children != null && i < children.length; i++)
                        bind(statement, i + 1, XQueryUtils.applyTypeCoercion(state, argTypes == null
                             ? null : argTypes[i], children[i].evaluate(state), 0xF));
                    rows = statement.executeQuery();
                    clob = rows.getMetaData().getColumnType(1) == Types.CLOB;
                } catch (SQLException e) {
                    close();
                    throw new XQException(e);
                }
            }

            public final OXMLItem nextItem() {
                try {
                    while (rows != null && rows.next()) {
                        XMLDocument doc = clob ? parseRow(rows) : buildRow(rows);
                        if (doc == null)
                            continue;
                        OXMLItem item = state.createItem();
                        item.setNode(clob ? doc : (XMLElement) doc.getDocumentElement());
                        return item;
                    }
                    close();
                    return null;
                } catch (Exception e) {
                    close();
                    throw (e instanceof XQException) ? (XQException) e : new XQException(e);
                }
            }

            public final void close() {
                try {
                    if (statement != null)
                        statement.close();
                } catch (SQLException e) {}
                statement = null;
                rows = null;
            }
        };
    }

    /* a value is bound by its atomic type; the empty sequence binds SQL null */
    private static void bind(PreparedStatement statement, int index, OXMLSequence value)
        throws SQLException {
        OXMLItem item = XQueryUtils.zeroOrOneItemDefault(value);
        if (item == null) {
            statement.setNull(index, Types.VARCHAR);
            return;
        }
        item = XQueryUtils.singleItemOrError(item.atomize());
        switch (item.getPrimitiveType()) {
        case 3: case 4:
            statement.setDouble(index, item.getDouble());
            break;
        case 5: case 22:
            statement.setBigDecimal(index, item.getDecimal());
            break;
        case 7:
            statement.setObject(index, DateTimeFormatter.ISO_DATE_TIME.parseBest(
                item.getString(), OffsetDateTime::from, LocalDateTime::from));
            break;
        default:
            statement.setString(index, item.getString());
        }
    }

    /* the CLOB of the row parsed; null for a null CLOB */
    private static XMLDocument parseRow(ResultSet rows) throws Exception {
        Clob text = rows.getClob(1);
        if (text == null)
            return null;
        InputSource input = new InputSource(text.getCharacterStream());
        if (rows.getMetaData().getColumnCount() > 1)
            input.setSystemId(rows.getString(2));
        DOMParser parser = new DOMParser();
        parser.setPreserveWhitespace(false);
        parser.parse(input);
        return (XMLDocument) parser.getDocument();
    }

    /* <ROW><COLUMN>value</COLUMN>...</ROW>; a null column has no element */
    private static XMLDocument buildRow(ResultSet rows) throws SQLException {
        XMLDocument doc = new XMLDocument();
        XMLElement row = (XMLElement) doc.createElement("ROW");
        doc.appendChild(row);
        ResultSetMetaData meta = rows.getMetaData();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            String value = rows.getString(i);
            if (value == null)
                continue;
            // a timestamp in the form of xs:dateTime, as a dateTime parameter is bound
            if (meta.getColumnType(i) == Types.TIMESTAMP)
                value = DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(rows.getObject(i, LocalDateTime.class));
            else if (meta.getColumnType(i) == Types.TIMESTAMP_WITH_TIMEZONE)
                value = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(rows.getObject(i, OffsetDateTime.class));
            XMLElement column = (XMLElement) doc.createElement(elementName(meta.getColumnLabel(i)));
            column.appendChild(doc.createTextNode(value));
            row.appendChild(column);
        }
        return doc;
    }

    /* a column name that is no XML name: each character that cannot stand where it is as _xHHHH_ */
    private static String elementName(String label) {
        if (XQueryUtils.isNCName(label))
            return label;
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < label.length(); i++) {
            String c = label.substring(i, i + 1);
            name.append(XQueryUtils.isNCName(i == 0 ? c : "a" + c) ? c
                        : String.format("_x%04X_", (int) label.charAt(i)));
        }
        return name.toString();
    }

    @Override
    public final OXMLSequence evaluate(QueryState state) {
        return evaluateAndBind(state);
    }

    @Override
    public final void acceptVisitor(Visitor visitor) {
        visitor.visitEmptyExpr(this);
    }
}
