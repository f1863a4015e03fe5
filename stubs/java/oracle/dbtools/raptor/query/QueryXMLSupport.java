// Stand-in for the script-runner host's query files: <queries><query id="..."><sql>...</sql></query></queries>.
package oracle.dbtools.raptor.query;

import java.io.InputStream;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.dbtools.common.utils.MetaResource;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class QueryXMLSupport
{
    private final Map<String, Query> queries = new HashMap<>();

    public static QueryXMLSupport getQueryXMLSupport(MetaResource resource)
    {
        QueryXMLSupport support = new QueryXMLSupport();
        try (InputStream in = resource.openStream()) {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("query");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element query = (Element) nodes.item(i);
                String sql = query.getElementsByTagName("sql").item(0).getTextContent().trim();
                support.queries.put(query.getAttribute("id"), new Query(sql));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return support;
    }

    /** The query of that id; the stand-in has one version for every connection. */
    public Query getQuery(String id, Connection conn)
    {
        return queries.get(id);
    }
}
