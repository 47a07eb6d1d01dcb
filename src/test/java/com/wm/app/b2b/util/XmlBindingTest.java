/*
 * Builds one small XML order document and checks the pipeline helpers that bind data from it. Each
 * helper reads its inputs from an IData pipeline built with ValuesEmulator: "node" plus "fields",
 * "regions", "criteria" or "identities". Binding writes results back into that pipeline or into a
 * given target. QueryDocWithIdentity reports numeric node identities, GetDocAsTable lists them per
 * node, and GenerateQueryString and GenerateQueryStrings turn them back into query paths.
 */
package com.wm.app.b2b.util;

import static org.junit.Assert.*;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.Node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The pipeline helpers that bind XQL results, regions, node iterations, node tables and
 * generated query strings from an XML document.
 */
public class XmlBindingTest {
	/**
	 * A namespaced element and a comment are included so that prefixes and comment rows show up in
	 * the node table.
	 */
	static final String XML = "<order xmlns:p=\"urn:p\"><id>42</id><item sku=\"A\">apple</item>"
		+ "<item sku=\"B\">pear</item><p:note>n</p:note><!--c--></order>";

	static Document doc() throws Exception {
		return new Document(XML, null, null, false, true);
	}

	/**
	 * One XQL binding descriptor: the result name, a result type such as String, String[] or
	 * Record[], and the query.
	 */
	static IData field(String name, String type, String query) {
		IData d = IDataFactory.create();
		ValuesEmulator.put(d, "name", name);
		ValuesEmulator.put(d, "resultType", type);
		ValuesEmulator.put(d, "queryType", "XQL");
		ValuesEmulator.put(d, "query", query);
		return d;
	}

	static IData pipe(Object node, IData... fields) {
		IData p = IDataFactory.create();
		ValuesEmulator.put(p, "node", node);
		ValuesEmulator.put(p, "fields", fields);
		return p;
	}

	@Test
	public void queryDocumentsBindFieldsIntoThePipeline() throws Exception {
		// For a Record[] field the nested queries run relative to each matched item, giving one
		// record per item; recs[1] holds "pear" and "B".
		IData items = field("items", "Record[]", "/order/item");
		ValuesEmulator.put(items, "fields", new IData[] { field("sku", "String", "@sku"), field("text", "String", "text()") });
		IData p = pipe(doc(), field("id", "String", "/order/id"), field("skus", "String[]", "/order/item/@sku"), items);
		QueryDocument.create(p).bindFieldsFromPipe(p);
		assertEquals("42", ValuesEmulator.get(p, "id"));
		assertEquals("[A, B]", Arrays.toString((String[])ValuesEmulator.get(p, "skus")));
		IData[] recs = (IData[])ValuesEmulator.get(p, "items");
		assertEquals("pear", ValuesEmulator.get(recs[1], "text"));
		assertEquals("B", ValuesEmulator.get(recs[1], "sku"));

		IData target = IDataFactory.create();
		p = pipe(doc(), field("skus", "String[]", "/order/item/@sku"));
		QueryDocWithIdentity q = QueryDocWithIdentity.create(p);
		q.bindFieldsFromPipe(p, target);
		assertEquals("[A, B]", Arrays.toString((String[])ValuesEmulator.get(target, "skus")));
		// One identity per matched attribute node is returned, 4 and 6; identity 6 resolves back
		// to the B sku in the query-string check below.
		assertEquals("[4, 6]", Arrays.toString(q.getIdentities()));

		// a field that must match and does not, and a pipeline without a node, are refused
		IData must = field("x", "String", "/order/none");
		// With onnull set to "fail", a query that matches nothing makes the binding throw.
		ValuesEmulator.put(must, "onnull", "fail");
		assertBindRefused(pipe(doc(), must));
		assertBindRefused(pipe(null, field("id", "String", "/order/id")));
	}

	/**
	 * Any exception counts as a refusal; returning normally fails the test.
	 */
	static void assertBindRefused(IData p) {
		try {
			QueryDocument.create(p).bindFieldsFromPipe(p);
			fail("bound " + p);
		} catch (Exception expected) {
		}
	}

	@Test
	public void regionsIteratorsTablesAndQueryStrings() throws Exception {
		Document d = doc();
		// The region from the items to the note has the text "applepear", which holds neither the
		// id's "42" nor the note's "n".
		Node region = (Node)new CreateRegion(d, "r", "/order/item", "XQL", true, "/order/p:note", "XQL", false).bindRegion();
		assertEquals("applepear", region.getText());

		IData reg = IDataFactory.create();
		ValuesEmulator.put(reg, "name", "items");
		// Starting at the id instead of the items still yields "applepear", so the id's text is
		// not part of this region.
		ValuesEmulator.put(reg, "startQuery", "/order/id");
		ValuesEmulator.put(reg, "startQueryType", "XQL");
		ValuesEmulator.put(reg, "endQuery", "/order/p:note");
		ValuesEmulator.put(reg, "endQueryType", "XQL");
		IData p = IDataFactory.create();
		ValuesEmulator.put(p, "node", d);
		ValuesEmulator.put(p, "regions", new IData[] { reg });
		CreateRegions.create(p).bindRegionsFromPipe(p);
		assertEquals("applepear", ((Node)ValuesEmulator.get(p, "items")).getText());

		IData it = IDataFactory.create();
		ValuesEmulator.put(it, "node", d);
		ValuesEmulator.put(it, "criteria", new String[] { "item" });
		NodeIterator ni = new NodeIterator(it);
		List<Object> names = new ArrayList<Object>();
		// getNextResult returns null when no matching node is left; each result carries the node
		// name.
		for (IData r; (r = ni.getNextResult()) != null;)
			names.add(ValuesEmulator.get(r, "name"));
		assertEquals("[item, item]", names.toString());

		// Each row holds the node name, two numeric columns, the text, the identity and the
		// namespace prefix. Identity 6 is the B sku attribute and 8 is the note, as the query
		// strings below confirm.
		String[][] rows = (String[][])new GetDocAsTable((Node)d).getValues().get("nodes");
		assertEquals("[id, 2, 2, 42, 2, null]", Arrays.toString(rows[2]));
		assertEquals("[sku, 14, 3, B, 6, null]", Arrays.toString(rows[6]));
		assertEquals("[p:note, 2, 2, n, 8, p]", Arrays.toString(rows[7]));
		assertEquals("[Comment, 6, 2, c, 10, null]", Arrays.toString(rows[8]));

		assertEquals("/order[0]/item[1]/@sku", new GenerateQueryString(d, "XQL", "6", "sku", false).execute());
		// WQL renders the same kind of path with dots, starting from "doc" and ending in ".text".
		assertEquals("doc.order[0].p:note[0].text", new GenerateQueryString(d, "WQL", "8", null, true).execute());
		IData g = IDataFactory.create();
		ValuesEmulator.put(g, "node", d);
		ValuesEmulator.put(g, "queryType", "XQL");
		ValuesEmulator.put(g, "identities", new String[] { "4", "6" });
		assertEquals("[/order[0]/item[0]/text(), /order[0]/item[1]/text()]",
			Arrays.toString(GenerateQueryStrings.create(g).getQueryStrings(g)));
	}

	@Test
	public void eachQueryStringStartsAtItsOwnIdentity() throws Exception {
		IData g = IDataFactory.create();
		ValuesEmulator.put(g, "node", doc());
		ValuesEmulator.put(g, "queryType", "XQL");
		ValuesEmulator.put(g, "fields", new IData[] { field("items", "Record[]", "/order/item") });
		ValuesEmulator.put(g, "identities", new String[] { "5", "7" });
		// Identities 5 and 7 each give a path relative to their own node, so both come out as
		// "/text()" rather than a path from the root.
		assertEquals("[/text(), /text()]", Arrays.toString(GenerateQueryStrings.create(g).getQueryStrings(g)));
	}
}
