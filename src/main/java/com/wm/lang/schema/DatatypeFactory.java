/*
 * Builds simple types by routing each request to either the legacy com.wm.lang.schema.datatype
 * classes or the datatypev2 classes. For IData input the choice rests on the "dataTypeVersion"
 * entry: no entry selects legacy, "dtVersion2" selects datatypev2, and any other value returns
 * null. For namespace-name input, the three Name constants select legacy, any other non-null name
 * selects datatypev2, and a null name returns null. The reference accessors return null for
 * non-proxy types and otherwise cast by the version string the type reports.
 */
package com.wm.lang.schema;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.datatype.Datatype;
import com.wm.lang.schema.datatypev2.DatatypeRef;
import com.wm.lang.schema.datatypev2.WmList;
import com.wm.lang.schema.datatypev2.WmUnion;
import com.wm.util.Name;
import com.wm.util.QName;

/**
 * This class provides static methods that are used to create
 * specific Datatypes.
 */
public class DatatypeFactory
  implements Keys
{
        /**
         * The three namespace names that route to the legacy classes. Later methods compare
         * against them with ==, so only these exact Name instances match, not merely equal ones.
         */
        static final Name APRIL = Name.create("http://www.w3.org/1999/XMLSchema");
        static final Name OCTOBER = Name.create("http://www.w3.org/2000/10/XMLSchema");
        static final Name SEPTEMBER = Name.create("http://www.w3.org/2000/08/XMLSchema");

        /**
         * Reads dataTypeVersion through a cursor that is destroyed before delegating. A missing
         * entry yields a legacy Datatype and "dtVersion2" a datatypev2 Datatype; any other string
         * returns null rather than throwing.
         */
        public static SimpleType create(IData idata)
                throws NSException
        {
                String dataTypeVersion = null;
                IDataCursor pipelineCursor = idata.getCursor();
                dataTypeVersion = IDataUtil.getString(pipelineCursor, "dataTypeVersion");
                pipelineCursor.destroy();
                try
                {

                        if(dataTypeVersion == null)
                                return Datatype.create(idata);
                        if(dataTypeVersion.equals("dtVersion2"))
                                return com.wm.lang.schema.datatypev2.Datatype.create(idata);
                        else
                                return null;
                }
                catch(NSException nse)
                {
                        // The rethrown NSException is built only from the original's toString()
                        // text.
                        throw new NSException(nse.toString());
                }
        }

        /**
         * Same version routing as create(IData), but the chosen factory also receives the owning
         * namespace.
         */
        public static SimpleType create(Namespace namespace, IData idata)
                throws NSException
        {
                String dataTypeVersion = null;
                IDataCursor pipelineCursor = idata.getCursor();
                dataTypeVersion = IDataUtil.getString(pipelineCursor, "dataTypeVersion");
                pipelineCursor.destroy();
                try
                {

                        if(dataTypeVersion == null)
                                return Datatype.create(namespace, idata);
                        if(dataTypeVersion.equals("dtVersion2"))
                                return com.wm.lang.schema.datatypev2.Datatype.create(namespace, idata);
                        else
                                return null;
                }
                catch(NSException nse)
                {
                        throw new NSException(nse.toString());
                }
        }

        /**
         * No version check here: a datatypev2 type is always built.
         */
        public static SimpleType create(Namespace ownerns, QName name)
        {
                return com.wm.lang.schema.datatypev2.Datatype.create(ownerns, name);
        }

        /**
         * A null name returns null before anything is created. For example, the instance held in
         * OCTOBER sends primitiveTypeName to the legacy Datatype.create, while any other Name goes
         * to the datatypev2 one.
         */
        public static SimpleType create(Name name, String primitiveTypeName)
                throws NSException
        {
                if(name == null)
                        return null;
                if(name == APRIL || name == OCTOBER || name == SEPTEMBER)
                        return Datatype.create(primitiveTypeName);
                else
                        return com.wm.lang.schema.datatypev2.Datatype.create(primitiveTypeName);
        }

        /**
         * Chooses the list class by the same namespace test: legacy WmList for the three
         * constants, datatypev2 WmList otherwise, null for a null name.
         */
        public static SimpleType createList(Name nsuri, QName typeName)
        {
                if(nsuri == null)
                {
                        return null;
                } else
                {
                        if(nsuri == APRIL || nsuri == OCTOBER || nsuri == SEPTEMBER)
                                return new com.wm.lang.schema.datatype.WmList(typeName);
                        else
                                return new WmList(typeName);
                }
        }

        /**
         * Always produces a datatypev2 reference, whatever the namespace.
         */
        public static SimpleType createReference(Namespace ownerns, QName qname, NSName nsname)
        {
                return DatatypeRef.create(ownerns, qname, nsname);
        }

        /**
         * The legacy or datatypev2 DatatypeRef is chosen by the same identity test on nsname; a
         * null nsname returns null.
         */
        public static SimpleType createReference(Name nsname, QName qname)
        {
                if(nsname == null)
                {
                        return null;
                } else
                {
                        if(nsname == APRIL || nsname == OCTOBER || nsname == SEPTEMBER)
                                return new com.wm.lang.schema.datatype.DatatypeRef(qname);
                        else
                                return new DatatypeRef(qname);
                }
        }

        /**
         * The member type names go unchanged to the chosen WmUnion, legacy for the three constants
         * and datatypev2 otherwise.
         */
        public static SimpleType createUnion(Name nsname, QName typeNames[])
        {
                if(nsname == null)
                {
                        return null;
                } else
                {
                        if(nsname == APRIL || nsname == OCTOBER || nsname == SEPTEMBER)
                            return new com.wm.lang.schema.datatype.WmUnion(typeNames);
                        else
                            return new WmUnion(typeNames);
                }
        }

        /**
         * The runtime class decides the version: datatypev2 instances use that package's
         * deriveFrom, and anything else, null included, goes to the legacy Datatype.deriveFrom.
         */
        public static final SimpleType deriveFrom(SimpleType simpletype)
                throws NSException
        {
                if(simpletype instanceof com.wm.lang.schema.datatypev2.Datatype)
                        return com.wm.lang.schema.datatypev2.Datatype.deriveFrom(simpletype);
                else
                        return Datatype.deriveFrom(simpletype);
        }

        /**
         * Non-proxy types return null. A proxy whose getVersion() is "dtVersion2" is read as a
         * datatypev2 DatatypeRef; any other version is read as the legacy DatatypeRef.
         */
        public static final QName getTargetName(SimpleType type)
                throws NSException
        {
                if(!type.isProxy())
                        return null;
                if(type.getVersion().equals("dtVersion2"))
                {
                        com.wm.lang.schema.datatypev2.DatatypeRef ref = (com.wm.lang.schema.datatypev2.DatatypeRef)type;
                        return ref.getTargetName();
                } else
                {
                        com.wm.lang.schema.datatype.DatatypeRef legacyRef = (com.wm.lang.schema.datatype.DatatypeRef)type;
                        return legacyRef.getTargetName();
                }
        }

        /**
         * Uses the same proxy and version dispatch as getTargetName, returning the target owner's
         * NSName instead.
         */
        public static final NSName getTargetOwnerNSName(SimpleType type)
                throws NSException
        {
                if(!type.isProxy())
                        return null;
                if(type.getVersion().equals("dtVersion2"))
                {
                        com.wm.lang.schema.datatypev2.DatatypeRef ref = (com.wm.lang.schema.datatypev2.DatatypeRef)type;
                        return ref.getTargetOwnerNSName();
                } else
                {
                        com.wm.lang.schema.datatype.DatatypeRef legacyRef = (com.wm.lang.schema.datatype.DatatypeRef)type;
                        return legacyRef.getTargetOwnerNSName();
                }
        }
        
}
