package com.valmeren.bdf;

import com.valmeren.bdf.valmeren.Tuple;

import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.SimpleTimeZone;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;

/**
 * <code>ComplexType</code> is an abstract class which implements the functionality inherent to
 * complex types in the BDF XML schema.  ComplexType damends the interface to the type safe DOM by
 * providing complex type specific functionality.  Complex types are distinguished from simple types
 * in the BDF xml schema by having at least one nested element.  The object model presented here
 * reflects this by associating a complex type with a number of elements.
 *
 * Members in the BDF xml schema may be either single elements, or arrays of elements.
 * Consequently, complex types are capable of maintaining single elements or arrays of elements
 * nested within them in a symbolic fashion.  In otherwords, elements which can have multiplicity
 * are all aggregated into vectors.  In order to allow random access to the array of elements
 * symbolically aggregated by the complex type object model, each member mapping to a vector
 * maintains a pointer to the first element of that vector.
 *
 * Furthermore, complex types provide the tools, such as {@link #setChanged} to notify the
 * framework that a complex type has been changed.
 *
 * The complex type class provides several mutators which support dealing with the member elements
 * internally.  Mutators are provided for attributes and simple type elements, as well as complex
 * and dynamic length elements.  The implication is that the use of these methods will cause
 * complex type objects to aggregate the associated information.
 * 
 * @see TypesafeElement
 * 
 */
public abstract class ComplexType extends TypesafeElement {

  /**
   * Each registered memberInfo array is indexed by these three constants. Slot ELEMENT is the
   * position in memberElements. Slot VECTOR is the position in vectorElements, or negative for a
   * single-occurrence member. Slot CLASS is the position in classElements, or negative when a
   * plain TypesafeElement is to be built.
   */
  private static final int ELEMENT = 0;

  private static final int VECTOR = 1;

  private static final int CLASS = 2;

  /**
   * Maps a namespace URI to a Dictionary of local name to memberInfo. It is consulted by
   * createTypesafeElement when nested elements are created.
   */
  protected Dictionary elementsByNamespace;

  /**
   * For a repeated member, the slot holds the first element of the matching vector. The mutators
   * below keep that slot in step whenever index 0 of the vector changes.
   */
  protected Element[] memberElements;

  protected Vector[] vectorElements;

  protected Class[] classElements;

  private BusinessDocumentManager manager;

  private boolean changed = false;

  private Link link;

  /** Used when reading and writing DateTime values from the xml to the dom **/
  private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
      "yyyy-MM-dd'T'HH:mm:ss");

  static{
    
    // Dates are written and read as GMT, so the same instant gives the same text whatever the
    // default time zone of the JVM.
    simpleDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
    
  }

  /**
   * The member is registered only if the namespace already has a Dictionary in the table. For an
   * unknown namespace the call does nothing and throws nothing.
   */
  public static void registerElement(Dictionary table, String namespaceURI, String localName,
      int[] memberInfo) {

    Dictionary d = (Dictionary) table.get(namespaceURI);
    if (d != null) {
      d.put(localName, memberInfo);
    }

  }

  /**
   * Returns null when either the namespace or the local name is not registered. The caller then
   * falls back to the superclass creation.
   */
  private int[] getRegisteredElement(String namespaceURI, String localName) {

    int[] rval;
    Dictionary d = (Dictionary) this.elementsByNamespace.get(namespaceURI);
    if (d != null) {
      rval = (int[]) d.get(localName);
    } else {
      rval = null;
    }

    return rval;

  }

  /**
   * Constructs an element.
   * 
   * @param creatingDocument
   *          A reference to the document in which the element will be created.
   * @param namespaceURI
   *          The namespace to which the newly created element will belong. If set to null, the
   *          element is bound to no namespace.
   * @param qualifiedName
   *          The qualified name of the element being created.
   */
  public ComplexType(TypesafeDocument creatingDocument, String namespaceURI, String qualifiedName) {

    super(creatingDocument,namespaceURI,qualifiedName);

  }

  /**
   * Creates a nested type element safe element for this complex type element who's name corresponds
   * to the localName parameter.
   *
   * @param namespaceURI the namespace of the qualified name
   * @param localName the local name of the element to be created
   * @param qName the qualified name of the element to be created.
   * 
   * @return the element that was created.
   * 
   */
  public TypesafeElement createTypesafeElement(String namespaceURI, String localName,
      String qName, Attributes atts) {

    // A SAX parser without namespace processing may pass a null localName. It is then taken from
    // the part of qName after the first colon, so "bdf:Order" gives "Order". A qName with no
    // colon, or one starting with a colon, is used whole.
    if (null == localName) {
      int index = qName.indexOf(':');
      localName = index > 0 ? qName.substring(index + 1) : qName;
    }

    TypesafeElement created;

    int[] memberInfo = this.getRegisteredElement(namespaceURI, localName);

    if (null != memberInfo) {

      // A non-negative CLASS slot selects the subclass to build through its public
      // (TypesafeDocument, String, String) constructor.
      if (memberInfo[ComplexType.CLASS] >= 0) {

        // A class is defined for this element, so let's instantiate an instance of the class for
        // this element.

        try {

          // The constructor parameter classes are looked up lazily and cached in static fields
          // shared with createAssociation.
          Class[] argumentTypes = {
              ComplexType.typesafeDocumentClass == null ? (ComplexType.typesafeDocumentClass = ComplexType
                  .classForName("com.valmeren.bdf.TypesafeDocument")) : ComplexType.typesafeDocumentClass,
              ComplexType.stringClass == null ? (ComplexType.stringClass = ComplexType
                  .classForName("java.lang.String")) : ComplexType.stringClass,
              ComplexType.stringClass == null ? (ComplexType.stringClass = ComplexType
                  .classForName("java.lang.String")) : ComplexType.stringClass};

          // The qualified name, not the local name, is passed to the constructor, so any prefix is
          // kept on the created element.
          Object[] argumentInstances = {this.getOwnerDocument(), namespaceURI, qName};

          Constructor c = this.classElements[memberInfo[ComplexType.CLASS]]
              .getConstructor(argumentTypes);

          created = (TypesafeElement) c.newInstance(argumentInstances);

        } catch (Exception ex) {

          // Any failure to find or run that constructor yields a plain TypesafeElement instead of
          // an exception. The member slot then holds an element of the base type.
          created = new TypesafeElement((TypesafeDocument) this.getOwnerDocument(), namespaceURI,
              qName);

        }

      } else {

        // The element is not supposed to follow the "class pattern", so
        // lets create basic TypesafeElement models.

        created = new TypesafeElement((TypesafeDocument) this.getOwnerDocument(), namespaceURI,
            qName);

      }

      // A non-negative VECTOR slot marks a member that may repeat. Every occurrence is appended to
      // its vector in document order.
      if (memberInfo[ComplexType.VECTOR] >= 0) {

        // We have multiple occurrences of this element allowed by the schema. To
        // facilitate this we will maintain a vector of occurrences of this element.
        // Furthermore, we will maintain a pointer to the first occurrence of this
        // element which will be referred to as the member element.

        int vectorIndex = memberInfo[ComplexType.VECTOR];

        // The vector is created on first use, so a repeated member that never occurs keeps a null
        // vector.
        if (this.vectorElements[vectorIndex] == null) {

          this.vectorElements[vectorIndex] = new Vector();

        }

        this.vectorElements[vectorIndex].addElement(created);

        // Only the first occurrence is stored in memberElements. Later occurrences leave that slot
        // pointing at the first.
        if (this.vectorElements[vectorIndex].size() == 1) {

          // This is the first element of this array.

          this.memberElements[memberInfo[ComplexType.ELEMENT]] = created;

        }

      } else {

        // There is only one occurrence of this element, ever.

        this.memberElements[memberInfo[ComplexType.ELEMENT]] = created;

      }

    } else {

      created = super.createTypesafeElement(namespaceURI, localName, qName, atts);

    }

    return created;

  }

  /**
   * This is overridden to enable referenced elements to be traversed automatically, and also
   * preventing duplication of links on multiple link attributes
   */
  public void setAttribute(String name, String value) {

    // Only the first href attribute sets up a link. Later href values still update the attribute,
    // but this.link and its referring elements stay as they were.
    if (name.equals("href") && (this.link == null)) {

      // A leading '#' marks a local reference and is stripped before lookup, so "#abc" looks up
      // the link "abc".
      String lnkName = (value.charAt(0) == '#') ? value.substring(1) : value;

      // The link is looked up on the creating document with true as the second argument. The
      // element is then registered as a referrer, so the link knows about every element pointing
      // at it.
      this.link = this.getCreatingDocument().getLink(lnkName, true);

      this.link.addReferringElement(this);
    }
    super.setAttribute(name, value);
  }

  /**
   * This causes any elements who's type is that of a complex type to be traversed down the link
   * path. Complex Type associations should use this method to always retrieve the top of the link
   * path.
   */
  public ComplexType traverse() {

    // An element without a link stands for itself. An element with a link resolves to the element
    // the link refers to.
    if (this.link == null)
      return this;
    else
      return this.link.getReferredElement();
  }

  /**
   * Internally, we keep a cache of the link associated with this element. Setting the link also
   * updates the "href" attribute, or removes it when the link is null.
   */
  public void setLink(Link newLink) {

    // super.setAttribute is called directly so the href override above does not look the link up
    // again or register this element a second time.
    this.link = newLink;
    if (newLink != null) {
      super.setAttribute("href", new StringBuffer().append("#").append(newLink.getIdentifier())
          .toString());
    } else {
      this.removeAttribute("href");
    }
  }

  public void removeFromLink() {

    // Unregisters this element from its link and drops the href attribute. The link field itself
    // is left set.
    if (this.link != null) {
      this.link.removeReferringElement(this);
      this.removeAttribute("href");
    }
  }

  /**
   * Create an association between this complex type element to another complex type element.
   * 
   * @param typeToAssociateWith
   *          the type to associate with this element
   *
   * @param namespaceURI
   * @param qName
   * 
   * @return the association type that has been created, or null if it could not be instantiated
   */
  public ComplexType createAssociation(ComplexType typeToAssociateWith, String namespaceURI,
      String qName) {

    // Create a new element which will serve as the association

    ComplexType association = null;

    // The association is built with the same class as typeToAssociateWith, through its
    // (TypesafeDocument, String, String) constructor, in this element's owner document.
    try {

      Class[] argumentTypes = {
          ComplexType.typesafeDocumentClass == null ? (ComplexType.typesafeDocumentClass = ComplexType
              .classForName("com.valmeren.bdf.TypesafeDocument")) : ComplexType.typesafeDocumentClass,
          ComplexType.stringClass == null ? (ComplexType.stringClass = ComplexType
              .classForName("java.lang.String")) : ComplexType.stringClass,
          ComplexType.stringClass == null ? (ComplexType.stringClass = ComplexType
              .classForName("java.lang.String")) : ComplexType.stringClass};

      Object[] argumentInstances = {this.getOwnerDocument(), namespaceURI, qName};

      Constructor c = typeToAssociateWith.getClass().getConstructor(argumentTypes);

      association = (ComplexType) c.newInstance(argumentInstances);

    } catch (Exception impossiblePropertyOfJavaThereForebeAllShallTellMeWhatException) {

      // The associated type could not be instantiated through its
      // (TypesafeDocument, String, String) constructor.

      return null;
    }

    // if there doesn't exist a Link for the tuple
    // create a new link
    // and point the association to it

    Tuple cTuple = typeToAssociateWith.getTuple();

    // Always ensure that an associated object is immediately
    // inflated into the document.
    if (cTuple == null) {

      // An associated object without a tuple is marked changed so its manager picks it up. The
      // tuple is then read again.
      typeToAssociateWith.setChanged();
      cTuple = typeToAssociateWith.getTuple();

    }

    // Now get the Link for the object....
    Link newLink = cTuple.getLink();

    // Ensure the Link is Created

    if (newLink == null) {

      // The link is wired both ways, from tuple to link and from link to tuple, so either side can
      // find the other later.
      newLink = this.getCreatingDocument().createLink();
      cTuple.setLink(newLink);
      newLink.setTuple(cTuple);

    }
    // Force the association to be created with the Tuple.
    association.setLink(newLink);
    // setLink only sets the field and the href attribute. The referrer has to be added to the link
    // here.
    newLink.addReferringElement(association);

    // The association joins this element's manager, possibly null, so its later changes go to the
    // same manager.
    association.setManager(this.manager);

    return association;

  }

  /**
   * This inherits the manager specified for the element, ensuring that all of its child compex
   * types are inserted to the same manager
   */
  public void setManager(BusinessDocumentManager aManager) {

    // An element keeps the first manager it was given. Its nested complex types are still passed
    // aManager, so a child without a manager adopts it even when this one keeps an older one.
    if (null == this.manager) {

      this.manager = aManager;

    }

    for (Node child = this.getFirstChild(); null != child; child = child.getNextSibling()) {
      if (child instanceof ComplexType) {
        ((ComplexType) child).setManager(aManager);
      }
    }

  }

  public BusinessDocumentManager getManager() {

    return this.manager;

  }

  /**
   * This method will bubble up the changed flag to the outermost enclosing complex type and
   * notify its manager.
   */
  public void setChanged() {

    // Once set, the flag stops further bubbling and repeated manager notification until
    // setUnchanged clears it.
    if (true == this.changed) {

      return;
    }

    Node parentNode = this.getParentNode();

    // A parentless complex type is reported as an insertion, but only when it has a manager.
    if (null == parentNode) {

      // This complex type has no parent, so the manager
      // will pick it up as an insertion

      if (null != this.manager)
        this.manager.markInserted(this);
    } else {

      // A complex-type parent takes over the notification, so only the outermost complex type
      // reaches the manager.
      if (parentNode instanceof ComplexType) {

        ComplexType ct = (ComplexType) parentNode;
        ct.setChanged();

      } else {

        // The outermost complex type below a non-complex parent is reported as changed, again only
        // when it has a manager.
        if (null != this.manager)
          this.manager.markChanged(this);

      }

    }

    // The flag is set only after notifying. A parent's own early return therefore does not stop
    // this child from being marked.
    this.changed = true;

  }

  /**
   * Returns the tuple owning this complex type's document.
   * 
   * @return the tuple for this complex type, null if there is none.
   * 
   */
  public Tuple getTuple() {

    // The tuple is looked for as the grandparent of this element. If it is not there, the search
    // walks up through complex-type parents. Null comes back when the chain ends or reaches a node
    // that is neither.
    Node ct = this.getParentNode();

    if (null == ct)
      return null;

    Node grandParent = ct.getParentNode();

    if (null == grandParent)
      return null;

    if (grandParent instanceof Tuple)
      return (Tuple) grandParent;

    if (ct instanceof ComplexType)
      return ((ComplexType) ct).getTuple();

    return null;

  }

  /**
   * Clears the changed flag on this element and every nested complex type, so the next change
   * bubbles up again.
   */
  private void setUnchanged() {

    this.changed = false;

    for (Node child = this.getFirstChild(); null != child; child = child.getNextSibling()) {
      if (child instanceof ComplexType) {
        ((ComplexType) child).setUnchanged();
      }
    }

  }

  /**
   * This moves the child nodes of the given complex type into this complex type element. The
   * existing children of this element are detached first.
   */
  public void initialize(ComplexType thatComplexType) {

    // Remove all of the children first ( but not
    // the localName and namespaceURI )

    ComplexType thisComplexType = this;

    // With no source element, only the changed flags are reset and the current children stay.
    if (null == thatComplexType) {
      thisComplexType.setUnchanged();
      return;
    }

    // Detached children that carry a link are kept here by link identifier, so a matching incoming
    // child can take over the same link.
    Hashtable thisAssociatedComplexTypes = new Hashtable();

    // getFirstChild is called again on each pass because removeChild shifts the next sibling into
    // first place.
    for (Node thisChild = thisComplexType.getFirstChild(); null != thisChild; thisChild = thisComplexType
        .getFirstChild()) {

      thisComplexType.removeChild(thisChild);

      if (thisChild instanceof ComplexType) {

        ComplexType thisNestedComplexType = (ComplexType) thisChild;

        if (null != thisNestedComplexType.link) {

          String thisLogicalLink = thisNestedComplexType.link.getIdentifier();

          thisAssociatedComplexTypes.put(thisLogicalLink, thisNestedComplexType);

        }

      }

    }

    // Loop through the nodes and ensure that we use
    // our nodes to replace the node.

    Node thatChild = thatComplexType.getFirstChild();

    // Children are moved, not copied. thatComplexType is left empty once this loop ends.
    for (; null != thatChild; thatChild = thatComplexType.getFirstChild()) {

      thatComplexType.removeChild(thatChild);
      thisComplexType.appendChild(thatChild);

      if (thatChild instanceof ComplexType) {

        ComplexType thatNestedComplexType = (ComplexType) thatChild;
        // Moved nested complex types pick up this element's manager, so their changes report to
        // it.
        thatNestedComplexType.setManager(thisComplexType.manager);

        if (null != thatNestedComplexType.link) {

          String thatLogicalLink = thatNestedComplexType.link.getIdentifier();

          ComplexType thisAssociatedComplexType = (ComplexType) thisAssociatedComplexTypes
              .get(thatLogicalLink);

          // When the old and new child share a link identifier, the new child takes the old Link
          // object and the old child stops referring to it.
          if (null != thisAssociatedComplexType) {

            // Set the new element with the old link.

            thatNestedComplexType.setLink(thisAssociatedComplexType.link);
            thatNestedComplexType.link.addReferringElement(thatNestedComplexType);

            // Remove the old element from the existing link.

            thisAssociatedComplexType.removeFromLink();

          }

        }

      }

    }

    // Replace the member elements with the newly populated members.

    thisComplexType.memberElements = thatComplexType.memberElements;

    // Replace the vector elements with the vector elements from
    // the updated copy.

    thisComplexType.vectorElements = thatComplexType.vectorElements;

    // The element now matches its source, so it and its nested types are marked unchanged, as is
    // the case when the source is null.
    thisComplexType.setUnchanged();

  }

  /**
   * This mutator inserts the nested element into the position denoted by the mi index into the
   * family of elements represented by the members array. Iff one of the following elements in the
   * members array is set, then the insertion will be made prior to the first such element.
   * Otherwise the element will be appended to the complex type represented by this.
   * 
   * @param members
   *          the set of nested elements represented by this complex type.
   * @param mi
   *          the position of the element in members which corresponds to e.
   * @param e
   *          the element to be inserted.
   */
  protected void insertMemberElement(Element[] members, int mi, Element e) {

    // A null element leaves the children untouched.
    if (e == null)
      return;

    Node existParent = e.getParentNode();

    if (null == existParent) {

      // The element being inserted
      // is currently not belonging to any parent.

      boolean appended = false;

      int len = members.length;

      // Document order follows member order. The element goes before the first later member
      // already set, and is appended when none is set. For example, with mi 1 and members[3] set,
      // it is inserted before members[3].
      for (int i = mi + 1; i < len; i++) {

        if (members[i] != null) {

          this.insertBefore(e, (Node) members[i]);
          appended = true;
          break;

        }
      }

      if (false == appended)
        this.appendChild(e);

    } else {

      // This element is being inserted in an invalid context.

      if (existParent != this) {

        // The element been inserted belongs to some other parent.
        // The only solution ( that doesn't destroy data ) is to throw an exception.

        throw new RuntimeException("Illegal member element ( Unexpected Parent )");

      }

    }

  }

  /**
   * This mutator sets the value of the nested complex type element represented by the member array
   * at position mi with the instance represented by the e parameter. An exception is thrown if mi
   * is out of range, or if the new element already belongs to a different parent.
   * 
   * @param members
   *          the set of nested elements represented by this complex type.
   * @param mi
   *          the position of the element in members which corresponds to e.
   * @param e
   *          the element to be set
   */
  protected void setMemberElement(Element[] members, int mi, Element e) throws RuntimeException {

    int len = members.length;

    // The range check makes a bad index throw a RuntimeException carrying the index and array
    // size.
    if (mi < 0 || mi >= len) {

      throw new RuntimeException(new StringBuffer().append("Illegal index ").append(mi).append(
          " in members array of size: ").append(len).toString());

    }

    Element currentMember = members[mi];

    // Setting the same instance again does nothing, so it is not removed and reinserted.
    if (currentMember == e)
      return;

    if (null != currentMember) {

      // This element currently references an instance
      // of this complex type. This instance must be removed
      // from the dom so that the new can be inserted.
      this.removeChild(currentMember);

    }

    // Update the member element that belongs to this complex type
    // with the element be set.

    members[mi] = e;

    this.insertMemberElement(members, mi, e);

  }

  /**
   * Appends an element to the complex type represented by this denoted by position mi into the set
   * of nested elements represented by members.
   * 
   * @param members
   *          The set of nested elements maintained by the complex type represented by this.
   * @param ms
   *          the index into the members array of the nested element array that is to be appended to
   *          by this.
   * @param toAppend
   *          the element to be append by the nested element array denoted by position ms within
   *          members.
   * @param addTo
   *          the nested element array denoted by position ms within members. The element toAppend
   *          will be appended to addTo.
   */
  protected void addMemberElement(Element[] members, int ms, Element toAppend, Vector addTo) {

    // members[ms] is reset from index 0 on every append, so it always holds the first element,
    // even when the vector was empty before.
    addTo.addElement(toAppend);

    // Update the member field to refer to the first
    // element in the vector.

    members[ms] = (TypesafeElement) addTo.elementAt(0);

    // Now insert the element among the child nodes.
    insertMemberElement(members, ms, toAppend);

  }

  /**
   * Sets the element addTo[vi] to e. The index ms gives the index into member elements that
   * points to the first element of addTo.
   * 
   * @param members
   *          the array of typesafe elements to which e belongs.
   * @param ms
   *          the index into members that gives the index of element e.
   * @param e
   *          the element to be set.
   * @param addTo
   *          The complex type maintains a set of multiplicitous descendant types denoted by the
   *          element addTo. One element of this multiplicitous type is set to be the new element
   *          e.
   * @param vi
   *          the indexing point within the complex type's descendant element set addTo.
   * @param eToRemove
   *          the typesafe element that addTo[vi] currently refers to.
   * @exception ArrayIndexOutOfBoundsException
   *              if vi is out of range of the vector addTo.
   */
  protected void setMemberElementAt(Element[] members, int ms, Element e, Vector addTo, int vi,
      TypesafeElement eToRemove) throws ArrayIndexOutOfBoundsException {

    // Setting the same instance again does nothing.
    if (eToRemove == e)
      return;

    // remove the old element from this element.

    this.removeChild(eToRemove);

    // update the vector of elements. The new element is at the
    // index denoted by vi.

    addTo.setElementAt(e, vi);

    // Replacing index 0 also moves the member slot to the new first element.
    if (0 == vi) {

      // the index points to the first element of the multiple types.
      // Set the member element to point to the new member element.

      members[ms] = e;

    }

    // The last entry is placed by member order, after the rest of the group. Any other entry is
    // placed right before its successor in the vector, so DOM order matches vector order.
    if (vi == (addTo.size() - 1)) {

      // This chunk of code appends this element to this if the element replaces the last
      // element in the array.

      this.insertMemberElement(members, ms, e);

    } else {

      // This chunk of code ensures that the new element is inserted into this element
      // at the correct location as given by the vector addTo.

      this.insertBefore(e, (Node) addTo.elementAt(vi + 1));

    }

  }

  /**
   * Inserts the element toAppend at the indexing position vi within the vector insertTo. If it
   * becomes the last element of the vector it is inserted through
   * {@link #insertMemberElement}, otherwise it is inserted before the element that follows it in
   * the vector.
   * 
   * @param members
   *          the complex type set of descendant nodes of this.
   * @param ms
   *          the position within members of the nested element array.
   * @param toAppend
   *          the element to be inserted.
   * @param insertTo
   *          the nested element array denoted by position ms within members.
   * @param vi
   *          the position where toAppend should be inserted within insertTo.
   */
  protected void insertMemberElementAt(Element[] members, int ms, Element toAppend,
      Vector insertTo, int vi) throws ArrayIndexOutOfBoundsException {

    // Vector.insertElementAt throws ArrayIndexOutOfBoundsException when vi is negative or greater
    // than the size. Inserting at the size appends.
    insertTo.insertElementAt(toAppend, vi);

    if (vi == 0) {

      // Set the member element to refer to the latest element.

      members[ms] = toAppend;

    }

    // The size is read after the insertion, so vi equal to the new size minus one means toAppend
    // is now last.
    if (vi == insertTo.size() - 1) {

      this.insertMemberElement(members, ms, toAppend);

    } else {

      this.insertBefore(toAppend, (Node) insertTo.elementAt(vi + 1));

    }

  }

  /**
   * Removes the all instances of the type corresponding to the member elements array position ms
   * from the complex type represented by this.
   * 
   * @param members
   *          the array of member elements associated with this complex type.
   * @param ms
   *          the position within the members array which corresponds to the to the set of
   *          multiplicitous members to be removed.
   * @param removeFrom
   *          the vector representation of the multiplied members of the complex type represented by
   *          this ( denoted by position members[ms]).
   */
  protected void removeAllMemberElement(Element[] members, int ms, Vector removeFrom) {

    // Every element in the vector is detached from this element, then the vector is emptied and
    // the member slot is cleared.
    int len = removeFrom.size();

    for (int i = 0; i < len; i++)
      this.removeChild((Node) removeFrom.elementAt(i));

    removeFrom.removeAllElements();
    members[ms] = null;

  }

  /**
   * Removes the element represented by position vi within the multiplicitous members represented in
   * the complex type denoted by removeFrom. If the first element was removed, the member element
   * with the index ms is set to the new first element, or null if the vector is empty.
   * 
   * @param members
   *          the complex type set of descendant nodes of this.
   * @param ms
   *          the position within members of the nested element array.
   * @param removeFrom
   *          the set of multiplicitous elements that this complex type maintains.
   * @param vi
   *          the index into removeFrom of the element to be removed.
   * @throws ArrayIndexOutOfBoundsException
   *           if vi is out of bounds of the index array length removeFrom.
   */
  protected void removeMemberElementAt(Element[] members, int ms, Vector removeFrom, int vi)
      throws ArrayIndexOutOfBoundsException {

    // elementAt throws ArrayIndexOutOfBoundsException for a bad vi before anything is detached.
    Node n = (Node) removeFrom.elementAt(vi);

    // Detach the node from this complex type.

    this.removeChild(n);
    removeFrom.removeElementAt(vi);

    // Only removal at index 0 changes the first element. The slot moves to the new first element,
    // or to null when the vector is now empty.
    if (0 == vi) {

      // The index represents the first
      // element of the multiplicitous set of elements.
      // Set the members array so that the position ms
      // within members points to the new first element
      // of the multiplicitous set of elements.
      if (removeFrom.size() > 0)
        members[ms] = (TypesafeElement) removeFrom.elementAt(0);
      else
        members[ms] = null;

    }

  }

  /**
   * Removes an element represented by the instance e from the complex type represented by this. if
   * the container represented by removeFrom will be empty after the removal of e then the member
   * element corresponding to the postion ms is set to be empty.
   * 
   * @param members
   *          the complex type set of descendant nodes of this.
   * @param ms
   *          the position within the members array that operates as the marker within the members
   *          array where the container of type e is being maintained.
   * @param e
   *          the element instance to be removed.
   * @param removeFrom
   *          the container of types e maintained by this.
   * @return true if the element was removed.
   */
  protected boolean removeMemberElement(Element[] members, int ms, Element e, Vector removeFrom)
      throws ArrayIndexOutOfBoundsException {

    // The element is removed by equals, and only its first occurrence. When it is not in the
    // vector, nothing is detached and false is returned.
    boolean removed = removeFrom.removeElement(e);

    if (true == removed) {

      // The element that was removed was a member of this complex type.
      // So we ensure that we cleanup the multiple element types a little
      // more before we return to the caller of this method.

      this.removeChild(e);

      // The member slot is recomputed from the vector after every successful removal, not only
      // when the first element goes.
      if (removeFrom.size() > 0)
        members[ms] = (TypesafeElement) removeFrom.elementAt(0);
      else
        members[ms] = null;

    }

    return removed;

  }

  /**
   * Get the boolean value of the element passed in.
   * 
   * @param target
   *          the element to get the value from
   * @return the value of the element as a boolean.
   */
  public boolean element2boolean(Element target) {

    // Any non-zero number is true. Text that is not a number, such as "true", reads as 0 and so as
    // false.
    long i;
    i = this.element2long(target);
    if (i == 0)
      return false;
    else
      return true;

  }

  /**
   * boolean2Element: a boolean value to an element
   * 
   * @param dvalue
   *          the value of the element to be inserted
   * @param localName
   *          the name of the element to be created (if needed)
   * @return a new element
   */
  public Element boolean2Element(boolean dvalue, String localName, Element target) {

    // Booleans are stored as "1" or "0", which element2boolean reads back.
    return this.long2Element(dvalue ? 1 : 0, localName, target);

  }

  /**
   * Get the boolean value of the attribute passed in .
   * 
   * @param attName
   *          the qualified name of the attribute to be retrieved.
   * @return the value of the attribute as a boolean.
   */
  protected boolean attribute2boolean(String attName) {

    long b;
    b = this.attribute2long(attName);

    if (b == 0) {
      return false;
    } else
      return true;

  }

  /*
   * boolean2Attribute: sets a boolean value to an attribute
   * 
   * @param value the value of the attribute to be set
   * 
   * @param attName the name of the attribute
   */

  protected void boolean2Attribute(boolean ivalue, String attName) {

    this.setAttribute(attName, (ivalue ? "1" : "0"));

  }

  /**
   * Get the byte value of the element passed in.
   * 
   * @param target
   *          the element to get the value from
   * @return the value of the element as a byte.
   */
  public byte element2byte(Element target) {

    // The long is narrowed by dropping high bits, so text "300" reads as the byte 44.
    return (byte) this.element2long(target);

  }

  /**
   * byte2Element: a byte value to an element
   * 
   * @param dvalue
   *          the value of the element to be set
   * @param localName
   *          the name of the element (if need to be created)
   * @return a new element
   */
  public Element byte2Element(byte dvalue, String localName, Element target) {

    return this.long2Element(dvalue, localName, target);

  }

  /**
   * Get the byte value of the attribute passed in.
   * 
   * @param attName
   *          the qualified name of the attribute to be retrieved.
   * @return the value of the attribute as a byte.
   */
  protected byte attribute2byte(String attName) {

    return (byte) this.attribute2long(attName);

  }

  /*
   * byte2Attribute: sets a byto value to an attribute
   * 
   * @param value the value of the attribute to be set
   * 
   * @param attName the name of the attribute
   */

  protected void byte2Attribute(byte ivalue, String attName) {

    this.setAttribute(attName, (new Byte(ivalue)).toString());

  }

  /**
   * Get the short value of the element passed in.
   * 
   * @param target
   *          the element to get the value from
   * @return the value of the element as a short.
   */
  public short element2short(Element target) {

    // Narrowing keeps the low 16 bits, so "70000" reads as 4464.
    return (short) this.element2long(target);

  }

  /**
   * short2Element: a short value to an element
   * 
   * @param dvalue
   *          the value of the element to be inserted
   * @param localName
   *          the name of the element (if need to be created)
   * @return a new element
   */
  public Element short2Element(short dvalue, String localName, Element target) {

    return this.long2Element(dvalue, localName, target);

  }

  /**
   * Get the short value of the attribute passed in.
   * 
   * @param attName
   *          the qualified name of the attribute to be retrieved.
   * @return the value of the attribute as a short.
   */
  protected short attribute2short(String attName) {

    return (short) this.attribute2long(attName);

  }

  /*
   * short2attribute: sets a short value to an attribute
   * 
   * @param value the value of the attribute to be set
   * 
   * @param attName the name of the attribute
   */

  protected void short2Attribute(short ivalue, String attName) {

    this.setAttribute(attName, (new Short(ivalue)).toString());

  }

  /**
   * Get the int value of the element passed in.
   * 
   * @param target
   *          the element to get the value from
   * @return the value of the element as an int.
   */
  public int element2int(Element target) {

    // Narrowing keeps the low 32 bits, so values beyond the int range wrap.
    return (int) this.element2long(target);

  }

  /**
   * int2Element: an int value to an element
   * 
   * @param dvalue
   *          the value of the element to be inserted
   * @param localName
   *          the name of the element (if need to be created)
   * @return a new element
   */
  public Element int2Element(int dvalue, String localName, Element target) {

    return this.long2Element(dvalue, localName, target);

  }

  /**
   * Get the int value of the attribute passed in.
   * 
   * @param attName
   *          the qualified name of the attribute to be retrieved.
   * @return the value of the attribute as a int.
   */
  protected int attribute2int(String attName) {

    return (int) this.attribute2long(attName);

  }

  /**
   * int2attribute: sets a int value to an attribute
   * 
   * @param ivalue
   *          the value of the attribute to be set
   * @param attName
   *          the name of the attribute
   */
  protected void int2Attribute(int ivalue, String attName) {

    this.setAttribute(attName, (new Integer(ivalue)).toString());

  }

  /**
   * Get the long value of the element passed in.
   * 
   * @param target
   *          the element to get the value from
   * @return the value of the element as a long.
   */
  public long element2long(Element target) {

    long value;
    Text chars;
    if (target != null) {

      try {
        // The first child must be a Text node. Any other node type throws ClassCastException here,
        // which is not caught.
        chars = (Text) target.getFirstChild();
        if (chars == null)
          value = 0;
        else
          value = (new Long(chars.getData())).longValue();

      } catch (NumberFormatException ex) {

        // Text that is not a whole number, including "1.5", or a value outside the long range
        // reads as 0, the same as a missing element.
        value = 0;

      }

    } else
      value = 0;
    return value;

  }

  /**
   * long2Element: a long value to an element
   * 
   * @param dvalue
   *          the value of the element to be inserted
   * @param localName
   *          the name of the element (if need to be created)
   * @return a new element
   */
  public Element long2Element(long dvalue, String localName, Element target) {

    // Writing a number goes through String2Element, so it also marks this element changed.
    return this.String2Element((new Long(dvalue)).toString(), localName, target);

  }

  /**
   * Get the long value of the attribute passed in.
   * 
   * @param attName
   *          the qualified name of the attribute to be retrieved.
   * @return the value of the attribute as a long.
   */
  protected long attribute2long(String attName) {

    String attValue;
    long iValue;

    attValue = this.getAttribute(attName);
    if (attValue != null) {
      try {
        // A missing or unparseable attribute reads as 0.
        iValue = (new Long(attValue)).longValue();
      } catch (NumberFormatException ex) {
        iValue = 0L;
      }

    } else
      iValue = 0L;

    return iValue;

  }

  /**
   * long2attribute: sets a long value to an attribute
   * 
   * @param ivalue
   *          the value of the attribute to be set
   * @param attName
   *          the name of the attribute
   */
  protected void long2Attribute(long ivalue, String attName) {

    this.setAttribute(attName, (new Long(ivalue)).toString());

  }

  /**
   * Returns a float equivalent of a numeric string element
   * 
   * @param target
   *          the element to be read from
   */
  public float element2float(Element target) {

    // The double is narrowed to the nearest float, so precision beyond float range is lost.
    return (float) this.element2double(target);

  }

  /**
   * float2Element: a float value to an element
   * 
   * @param dvalue
   *          the value of the element to be inserted
   * @param localName
   *          the name of the element (if need to be created)
   * @return a new element
   */
  public Element float2Element(float dvalue, String localName, Element target) {

    return this.double2Element(dvalue, localName, target);

  }

  /**
   * Get the float value of the attribute passed in.
   * 
   * @param attName
   *          the qualified name of the attribute to be retrieved.
   * @return the value of the attribute as a float.
   */
  protected float attribute2float(String attName) {

    return (float) this.attribute2double(attName);

  }

  /**
   * float2Attribute: sets a float value to an attribute
   * 
   * @param ivalue
   *          the value of the attribute to be set
   * @param attName
   *          the name of the attribute
   */
  protected void float2Attribute(float ivalue, String attName) {

    this.setAttribute(attName, (new Float(ivalue)).toString());

  }

  /**
   * Get the double value of the element passed in.
   * 
   * @param target
   *          the element to get the value from
   * @return the value of the element as a double.
   */
  public double element2double(Element target) {

    double value;
    Text chars;
    if (target != null) {

      try {
        chars = (Text) target.getFirstChild();
        if (chars == null)
          value = 0;
        else {
          // Any text Double accepts is read, including "NaN" and "Infinity". Anything else reads
          // as 0.
          value = (new Double(chars.getData())).doubleValue();
        }

      } catch (NumberFormatException ex) {

        value = 0;

      }

    } else
      value = 0;

    return value;

  }

  /**
   * double2Element: a double value to an element
   * 
   * @param dvalue
   *          the value of the element to be inserted
   * @param localName
   *          the name of the element (if need to be created)
   * @return a new element
   */
  public Element double2Element(double dvalue, String localName, Element target) {

    return this.String2Element((new Double(dvalue)).toString(), localName, target);

  }

  /**
   * Get the double value of the attribute passed in.
   * 
   * @param attName
   *          the qualified name of the attribute to be retrieved.
   * @return the value of the attribute as a double.
   */
  protected double attribute2double(String attName) {

    String attValue;
    double fValue;

    attValue = this.getAttribute(attName);
    if (attValue != null) {
      try {
        fValue = (new Double(attValue)).doubleValue();
      } catch (NumberFormatException ex) {
        fValue = 0;
      }

    } else
      fValue = 0;

    return fValue;

  }

  /**
   * double2attribute: sets a double value to an attribute
   * 
   * @param ivalue
   *          the value of the attribute to be set
   * @param attName
   *          the name of the attribute
   */
  protected void double2Attribute(double ivalue, String attName) {

    this.setAttribute(attName, (new Double(ivalue)).toString());

  }

  /**
   * element2String: an element to a String.
   * 
   * @param target
   *          the element to get the value from
   * @return a string with the value of the element
   */
  protected String element2String(Element target) {

    String sValue;
    Text chars;

    if (target != null) {

      // Returns null for a null element or for an element with no child. The first child must be a
      // Text node.
      chars = (Text) target.getFirstChild();
      if (chars == null)
        sValue = null;
      else
        sValue = chars.getData();

    } else
      sValue = null;
    return sValue;

  }

  /**
   * String2Element: a String to an Element
   * 
   * @param stringVal
   *          the value to be stored in the element
   * @return the given element, or a new element if none was given
   */

  protected Element String2Element(String stringVal, String localName, Element target) {

    Text chars;

    // Marks the element changed before writing, so every xxx2Element setter notifies the manager.
    this.setChanged();

    // A null value is stored as empty text, not by removing the element.
    if (stringVal == null)
      stringVal = "";
    if (target == null) {
      // A new element takes this element's namespace and localName. It is appended at the end, not
      // placed by member order, and the caller has to keep the returned element.
      target = new TypesafeElement(this.getCreatingDocument(), this
          .getNamespaceURI(), localName);
      chars = this.getOwnerDocument().createTextNode(stringVal);
      target.appendChild(chars);
      this.appendChild(target);
    } else {
      chars = (Text) target.getFirstChild();
      // An element with no child gets an empty text node so setData has a node to write to.
      if (chars == null) {
        chars = this.getOwnerDocument().createTextNode("");
        target.appendChild(chars);
      }
      chars.setData(stringVal);
    }
    return target;

  }

  /**
   * Get the String value of the attribute passed in.
   * 
   * @param attName
   *          the qualified name of the attribute to be retrieved.
   * @return the value of the attribute as a String.
   */
  protected String attribute2String(String attName) {

    String sValue;

    sValue = this.getAttribute(attName);

    return sValue;

  }

  protected void String2Attribute(String ivalue, String attName) {

    // A null value is stored as an empty attribute, not by removing the attribute.
    if (ivalue == null)
      ivalue = "";
    this.setAttribute(attName, ivalue);

  }

  /**
   * Get the BigInteger value of the element passed in.
   * 
   * @param target
   *          the element to get the value from
   * @return the value of the element as a BigInteger.
   */
  protected BigInteger element2BigInteger(Element target) {

    BigInteger value;
    Text chars;
    if (target != null) {

      try {
        chars = (Text) target.getFirstChild();
        if (chars == null)
          value = new BigInteger("0");
        else {
          // Text that BigInteger cannot parse, including a decimal point, reads as 0.
          value = new BigInteger(chars.getData());
        }

      } catch (NumberFormatException ex) {

        value = new BigInteger("0");

      }

    } else
      value = new BigInteger("0");
    return value;

  }

  /**
   * BigInteger2Element: a BigInteger value to an element
   * 
   * @param dvalue
   *          the value of the element to be inserted
   * @param localName
   *          the name of the element (if need to be created)
   * @return a new element
   */
  protected Element BigInteger2Element(BigInteger dvalue, String localName, Element target) {

    // A null value is stored as empty text, which element2BigInteger later reads as 0.
    return this.String2Element(dvalue == null ? "" : dvalue.toString(), localName, target);

  }

  /**
   * Get the BigInteger value of the attribute passed in.
   * 
   * @param attName
   *          the qualified name of the attribute to be retrieved.
   * @return the value of the attribute as a BigInteger.
   */
  protected BigInteger attribute2BigInteger(String attName) {

    String attValue;
    BigInteger iValue;

    attValue = this.getAttribute(attName);
    if (attValue != null) {
      try {
        iValue = new BigInteger(attValue);
      } catch (NumberFormatException ex) {
        iValue = new BigInteger("0");
      }

    } else
      iValue = new BigInteger("0");

    return iValue;

  }

  /**
   * BigInteger2attribute: sets a BigInteger value to an attribute
   * 
   * @param ivalue
   *          the value of the attribute to be set
   * @param attName
   *          the name of the attribute
   */
  protected void BigInteger2Attribute(BigInteger ivalue, String attName) {

    this.setAttribute(attName, ivalue == null ? "" : ivalue.toString());

  }

  /**
   * Get the BigDecimal value of the element passed in.
   * 
   * @param target
   *          the element to get the value from
   * @return the value of the element as a BigDecimal.
   */
  protected BigDecimal element2BigDecimal(Element target) {

    BigDecimal value;
    Text chars;
    if (target != null) {

      try {
        chars = (Text) target.getFirstChild();
        if (chars == null)
          value = new BigDecimal("0");
        else {
          // Text in any form BigDecimal accepts is read, including exponent form such as "1E3".
          value = new BigDecimal(chars.getData());
        }

      } catch (NumberFormatException ex) {

        value = new BigDecimal("0");

      }

    } else
      value = new BigDecimal("0");
    return value;

  }

  /**
   * BigDecimal2Element: a BigDecimal value to an element
   * 
   * @param dvalue
   *          the value of the element to be inserted
   * @param localName
   *          the name of the element (if need to be created)
   * @return a new element
   */
  protected Element BigDecimal2Element(BigDecimal dvalue, String localName, Element target) {

    return this.String2Element(dvalue == null ? "" : dvalue.toString(), localName, target);

  }

  /**
   * Get the BigDecimal value of the attribute passed in.
   * 
   * @param attName
   *          the qualified name of the attribute to be retrieved.
   * @return the value of the attribute as a BigDecimal.
   */
  protected BigDecimal attribute2BigDecimal(String attName) {

    String attValue;
    BigDecimal fValue;

    attValue = this.getAttribute(attName);
    if (attValue != null) {
      try {
        fValue = new BigDecimal(attValue);
      } catch (NumberFormatException ex) {
        fValue = new BigDecimal("0");
      }

    } else
      fValue = new BigDecimal("0");

    return fValue;

  }

  /**
   * BigDecimal2attribute: sets a BigDecimal value to an attribute
   * 
   * @param ivalue
   *          the value of the attribute to be set
   * @param attName
   *          the name of the attribute
   */
  protected void BigDecimal2Attribute(BigDecimal ivalue, String attName) {

    this.setAttribute(attName, ivalue == null ? "" : ivalue.toString());

  }

  /**
   * Get the Date value of the element passed in.
   * 
   * @param target
   *          the element to get the value from
   * @return the value of the element as a Date.
   */
  protected Date element2Date(Element target) {

    Text chars;

    if (target != null) {
      chars = (Text) target.getFirstChild();
      // An empty element returns null rather than a default date.
      if (chars != null)
        return String2Date(chars.getData());
    }
    return null;

  }

  /**
   * Date2Element: a Date to an element
   * 
   * @param dvalue
   *          the value of the element to be inserted
   * @param localName
   *          the name of the element (if need to be created)
   * @return a new element
   */
  protected Element Date2Element(Date dvalue, String localName, Element target) {

    // A null date is stored as empty text, which reads back as null.
    return this.String2Element(dvalue == null ? "" : Date2String(dvalue), localName, target);

  }

  /**
   * Get the date value of the attribute passed in.
   * 
   * @param attName
   *          the qualified name of the attribute to be retrieved.
   * @return the value of the attribute as a Date.
   */
  protected Date attribute2Date(String attName) {

    String attValue;
    attValue = this.getAttribute(attName);
    if (attValue != null) {
      return String2Date(attValue);
    }
    return null;

  }

  /**
   * Date2attribute: sets a Date to an attribute
   * 
   * @param ivalue
   *          the value of the attribute to be set
   * @param attName
   *          the name of the attribute
   */
  protected void Date2Attribute(Date ivalue, String attName) {

    this.setAttribute(attName, ivalue == null ? "" : Date2String(ivalue));

  }

  protected static Date String2Date(String strDate) {

    Date parsedDate;
    try {
      // With a ParsePosition, parse returns null on failure instead of throwing. Parsing stops
      // after the seconds, so the ".0" added by Date2String is ignored.
      synchronized (simpleDateFormat) {
        parsedDate = simpleDateFormat.parse(strDate, new ParsePosition(0));
      }
    } catch (Exception e) {
      parsedDate = null;
    }
    return parsedDate;

  }

  protected static String Date2String(Date date) {

    String date_str;
    try {
      // Milliseconds are dropped, and ".0" is appended, so 12:30:05.250 GMT is written as
      // "...T12:30:05.0". Reading it back gives the whole second.
      synchronized (simpleDateFormat) {
        date_str = new StringBuffer().append(simpleDateFormat.format(date)).append(".0").toString();
      }
    } catch (Exception e) {
      date_str = null;
    }
    return date_str;

  }

  // Cached classes used to look up the (TypesafeDocument, String, String) constructors.
  static Class typesafeDocumentClass;

  static Class stringClass;

  /**
   * A missing class is rethrown as NoClassDefFoundError, which the catch (Exception) blocks in
   * callers do not catch.
   */
  static Class classForName(String name) {

    try {

      return Class.forName(name);

    } catch (ClassNotFoundException ex) {

      throw new NoClassDefFoundError(ex.getMessage());

    }

  }

}
