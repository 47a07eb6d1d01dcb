/*
 * Stand-in for the integration server's run-time namespace, which is not part of this tree: a
 * plain in-memory Namespace that holds packages, folders, records and services, and runs services
 * given as Java code (InMemoryNamespace.Code) and flow services (run here by FlowState), so flows
 * can invoke, map, branch and loop on this machine. Like the server's, it holds the XML Schema
 * built-in datatypes (PUBLIC_SCHEMAS).
 */
package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.flow.FlowService;
import com.wm.lang.flow.FlowState;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class InMemoryNamespace extends Namespace
{
	/**
	 * The body of a Java service: takes the pipeline and returns the output (or the same
	 * pipeline, changed).
	 */
	public interface Code
	{
		IData invoke(IData pipeline) throws Exception;
	}

	Hashtable nodes = new Hashtable();
	Hashtable packages = new Hashtable();
	Folder root = new Folder(this, null, null);

	/**
	 * The XML Schema built-in datatypes of the three schema namespaces, held as the server's
	 * public package nodes; read from packages/WmPublic/ns on the class path.
	 */
	static final String[] PUBLIC_SCHEMAS = { "pub.schema.w3c:datatypes", "pub.schema.w3c.oct_2000:datatypes",
		"pub.schema.w3c.april_2000:datatypes" };

	/**
	 * Holds the public schemas by name only, so the folder tree starts empty.
	 */
	public InMemoryNamespace()
	{
		for (int i = 0; i < PUBLIC_SCHEMAS.length; i++)
		{
			String path = "packages/WmPublic/ns/" + PUBLIC_SCHEMAS[i].replace('.', '/').replace(':', '/') + "/node.ndf";
			try (InputStream in = InMemoryNamespace.class.getClassLoader().getResourceAsStream(path))
			{
				if (in != null)
					putNode(NSSchema.create(this, new XMLCoder(true).decode(in).getValues("schema")), false);
			}
			catch (Exception e)
			{
				throw new IllegalStateException("Cannot read " + path, e);
			}
		}
	}

	/**
	 * Adds (or replaces) a Java service under its full name ("folder.sub:name"), creating its
	 * folders.
	 */
	public JavaService putService(String name, Code code)
	{
		JavaService svc = new JavaService(this, null, NSName.create(name), NSServiceType.create(NSServiceType.SVC_JAVA, NSServiceType.SVCSUB_DEFAULT));
		svc.code = code;
		putNode(svc, true);
		return svc;
	}

	/**
	 * Adds (or replaces) a flow service under its full name, creating its folders.
	 */
	public FlowService putFlowService(String name, FlowRoot flow)
	{
		flow.setNSName(name);
		FlowService svc = new LocalFlowService(this, null, NSName.create(name), flow);
		putNode(svc, true);
		return svc;
	}

	public NSInterface createInterface(NSPackage pkg, NSName name)
	{
		return new Folder(this, pkg, name);
	}

	public NSPackage createPackage(String name)
	{
		NSPackage pkg = new Package(name);
		packages.put(name, pkg);
		return pkg;
	}

	public NSService createService(NSPackage parent, NSName name, NSServiceType type)
	{
		if (type != null && type.isFlowService())
			return new LocalFlowService(this, parent, name, new FlowRoot(new Values()));
		return new JavaService(this, parent, name, type);
	}

	public void deleteNode(NSNode node) throws NSException
	{
		if (node == null || node.getNSName() == null)
			return;
		NSNode old = (NSNode) nodes.remove(node.getNSName());
		if (old == null)
			return;
		Folder parent = parentOf(old.getNSName(), false);
		if (parent != null)
			parent.children.removeElement(old);
		old.unregister();
	}

	public NSPackage[] getAllPackages()
	{
		NSPackage[] all = new NSPackage[packages.size()];
		int i = 0;
		for (Enumeration e = packages.elements(); e.hasMoreElements();)
			all[i++] = (NSPackage) e.nextElement();
		return all;
	}

	public NSNode getNode(NSName name)
	{
		return (name == null) ? null : (NSNode) nodes.get(name);
	}

	public NSPackage getPackage(String name)
	{
		return (name == null) ? null : (NSPackage) packages.get(name);
	}

	public NSInterface getRootNode()
	{
		return root;
	}

	public IData makeNode(NSNode node) throws NSException
	{
		if (nodeExists(node.getNSName()))
			throw new NSException("Node already exists: " + node.getNSName());
		putNode(node, true);
		return node.getAsData();
	}

	public boolean nodeExists(NSName name)
	{
		return name != null && nodes.containsKey(name);
	}

	public void putNode(NSNode node)
	{
		putNode(node, true);
	}

	/**
	 * Without createAncestorNodes, a node whose folder is missing is held by name only.
	 */
	public void putNode(NSNode node, boolean createAncestorNodes)
	{
		NSName name = node.getNSName();
		node.setNamespace(this);
		NSNode old = (NSNode) nodes.put(name, node);
		Folder parent = parentOf(name, createAncestorNodes);
		if (parent != null)
		{
			if (old != null)
				parent.children.removeElement(old);
			parent.children.addElement(node);
		}
		node.register();
	}

	public boolean registerRecord(NSRecord record) throws NSException
	{
		// a taken name gives false and keeps the held record (callers merge into it)
		if (nodeExists(record.getNSName()))
			return false;
		putNode(record, true);
		return true;
	}

	public boolean registerSchema(NSSchema schema) throws NSException
	{
		putNode(schema, true);
		return true;
	}

	/**
	 * The folder holding the named node: the root for a top-level folder, else the folder named
	 * by the interface part (of a service or record) or by the parent (of a folder).
	 */
	Folder parentOf(NSName name, boolean create)
	{
		NSName folderName = name.isInterface() ? name.getParent() : name.getInterfaceNSName();
		if (folderName == null)
			return root;
		NSNode folder = getNode(folderName);
		if (folder instanceof Folder)
			return (Folder) folder;
		if (folder != null || !create)
			return null;
		Folder created = new Folder(this, null, folderName);
		putNode(created, true);
		return created;
	}

	/**
	 * A folder (interface node) and the nodes directly inside it.
	 */
	public static class Folder extends NSInterface
	{
		Vector children = new Vector();

		Folder(Namespace ns, NSPackage pkg, NSName name)
		{
			super(ns, pkg, name);
		}

		public IData[] getNodeList(NSPackage pkg)
		{
			Vector list = new Vector();
			for (int i = 0; i < children.size(); i++)
			{
				NSNode node = (NSNode) children.elementAt(i);
				if (pkg == null || pkg == node.getPackage())
					list.addElement(node.getAsData());
			}
			IData[] result = new IData[list.size()];
			list.copyInto(result);
			return result;
		}

		public NSNode[] getNodes()
		{
			NSNode[] result = new NSNode[children.size()];
			children.copyInto(result);
			return result;
		}

		public NSNode[] getNodesByType(int type)
		{
			Vector list = new Vector();
			for (int i = 0; i < children.size(); i++)
			{
				NSNode node = (NSNode) children.elementAt(i);
				if ((node.getNodeType() & type) != 0)
					list.addElement(node);
			}
			NSNode[] result = new NSNode[list.size()];
			list.copyInto(result);
			return result;
		}

		public NSNode[] getNodesByType(NSType[] types)
		{
			Vector list = new Vector();
			for (int i = 0; i < children.size(); i++)
			{
				NSNode node = (NSNode) children.elementAt(i);
				for (int j = 0; types != null && j < types.length; j++)
				{
					if (types[j].equals(node.getNodeTypeObj()))
					{
						list.addElement(node);
						break;
					}
				}
			}
			NSNode[] result = new NSNode[list.size()];
			list.copyInto(result);
			return result;
		}
	}

	/**
	 * A package: a name that nodes belong to.
	 */
	public static class Package extends NSPackage
	{
		Package(String name)
		{
			super(name);
		}
	}

	/**
	 * A service whose body is Java code.
	 */
	public static class JavaService extends NSService
	{
		Code code;

		JavaService(Namespace ns, NSPackage pkg, NSName name, NSServiceType type)
		{
			super(ns, pkg, name, type);
		}

		public void setCode(Code code)
		{
			this.code = code;
		}

		public IData invoke(IData input) throws Exception
		{
			if (code == null)
				throw new NSException("Service has no code: " + getNSName());
			return code.invoke(input);
		}

		public Values invoke(Values input) throws Exception
		{
			return Values.use(invoke((IData) input));
		}
	}

	/**
	 * A flow service run on this machine: invoke runs the flow to its end and throws its error;
	 * the monitor forms return a FlowState to be stepped by the caller.
	 */
	public static class LocalFlowService extends FlowService
	{
		LocalFlowService(Namespace ns, NSPackage pkg, NSName name, FlowRoot flow)
		{
			super(ns, pkg, name, flow);
		}

		public IData invoke(IData pipeline) throws Exception
		{
			FlowState state = new FlowState(getFlowRoot(), getNamespace(), pipeline);
			state.invoke();
			if (state.getError() != null)
				throw state.getError();
			return state.getPipeline();
		}

		public Values invoke(Values values) throws Exception
		{
			return Values.use(invoke((IData) values));
		}

		public FlowState invokeMonitor(IData pipe)
		{
			FlowState state = new FlowState(getFlowRoot(), getNamespace(), pipe);
			state.setIncremental(true);
			return state;
		}

		public FlowState invokeMonitor(Values vals)
		{
			return invokeMonitor((IData) vals);
		}

		public FlowState invokeMonitorInto(IData pipe, FlowState parent)
		{
			FlowState state = invokeMonitor(pipe);
			state.setParent(parent);
			return state;
		}

		public FlowState invokeMonitorInto(Values vals, FlowState parent)
		{
			return invokeMonitorInto((IData) vals, parent);
		}
	}
}
