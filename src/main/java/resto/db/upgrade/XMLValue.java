package resto.db.upgrade;

import com.google.common.base.Function;

import java.math.BigDecimal;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;
import java.util.function.Consumer;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.db.XMLConverter;
import resto.utils.Exceptions;
import resto.utils.math.Decimal;

import static resto.db.XMLConverter.CLASS_ATTRIBUTE;
import static resto.db.XMLConverter.ITEM_ELEMENT;
import static resto.db.XMLConverter.KEY_ELEMENT;
import static resto.db.XMLConverter.NULL_ATTRIBUTE;
import static resto.db.XMLConverter.VALUE_ELEMENT;

/**
 * A value inside an entity's XML: one element, whose child elements are the value's properties
 * (named after them). {@code null="1"} marks a null value, {@code cls="..."} names the value's
 * concrete class where it differs from the declared one; a collection holds its items as
 * {@code <i>} children and a map its entries as {@code <k>}/{@code <v>} pairs.
 * <p>
 * The value is a live view: changes go straight into the element, and so into the entity that
 * holds it. Two values are equal when their XML texts are.
 */
public class XMLValue {
    /** Makes a collection item holding the text. */
    public static final Function<String, XMLValue> FUNCTION_TO_COLLECTION_ITEM =
            value -> newStringValue(ITEM_ELEMENT, value);

    /**
     * Gives null for null values.
     */
    public static final Function<XMLValue, String> FUNCTION_VALUE_STRING = value -> value.getStringValue();

    @NotNull
    private final Element element;

    protected XMLValue(@NotNull Element element) {
        this.element = element;
    }

    // ----- new values (elements that belong to no parent until they are added somewhere)

    @NotNull
    public static XMLValue newEmptyValue(@NotNull String elementName) {
        return new XMLValue(DocumentHelper.createElement(elementName));
    }

    @NotNull
    public static XMLValue newNullValue(@NotNull String elementName) {
        final XMLValue value = newEmptyValue(elementName);
        value.makeNull();
        return value;
    }

    @NotNull
    public static XMLValue newStringValue(@NotNull String elementName, @Nullable String value) {
        final XMLValue result = newEmptyValue(elementName);
        result.setStringValue(value);
        return result;
    }

    /** A value holding a reference to the entity (its id). */
    @NotNull
    public static XMLValue newReferenceValue(@NotNull XMLEntity entity) {
        final XMLValue result = newEmptyValue(ITEM_ELEMENT);
        result.setReferenceValue(entity);
        return result;
    }

    /** Parses a whole element, e.g. {@code <r cls="Discount"><sum>1</sum></r>}. */
    @NotNull
    public static XMLValue fromOuterXml(@NotNull String xml) {
        return new XMLValue(XMLConverter.parse(xml));
    }

    /**
     * Makes an element with the given name around the inner XML (text or elements), e.g. "5" and
     * "v" give {@code <v>5</v>}; a null inner XML gives a null value.
     */
    @NotNull
    public static XMLValue fromInnerXml(@Nullable String innerXml, @NotNull String elementName) {
        // The inner XML is parsed as markup, so plain text must already be XML-escaped.
        return innerXml == null
                ? newNullValue(elementName)
                : fromOuterXml("<" + elementName + ">" + innerXml + "</" + elementName + ">");
    }

    /** As {@link #fromInnerXml(String, String)}, with the concrete class set. */
    @NotNull
    public static XMLValue fromInnerXmlWithConcreteType(@Nullable String innerXml, @NotNull String elementName,
                                                        @NotNull String concreteClassName) {
        final XMLValue result = fromInnerXml(innerXml, elementName);
        // The class is set even on a null value.
        result.setConcreteClassName(concreteClassName);
        return result;
    }

    // ----- the element

    @NotNull
    public Element getElement() {
        return element;
    }

    @NotNull
    public String getElementName() {
        return element.getName();
    }

    /** Renames the element, e.g. to rename a property. */
    public void rename(@NotNull String newName) {
        element.setName(newName);
    }

    /** Removes the element from the value that holds it. */
    public void deleteFromParent() {
        // The value stays usable afterwards, on its own detached element.
        element.detach();
    }

    /** Moves the element from where it is to the end of the entity's properties. */
    public void moveToParent(@NotNull XMLEntity newParent) {
        element.detach();
        // Added as the last child.
        newParent.getElement().add(element);
    }

    /** The element's XML text. */
    @NotNull
    public String getXml() {
        return XMLConverter.toXml(element);
    }

    /** The value's id, held in its property {@code id}. */
    @Nullable
    public Guid getId() {
        // Throws when there is no id property; null when it is null.
        return getProperty("id").getGuidValue();
    }

    // ----- properties

    public boolean hasProperty(@NotNull String name) {
        // Only direct children; unlike tryGetProperty, a slash is not a path.
        return element.element(name) != null;
    }

    public boolean containsProperty(@NotNull String name) {
        return hasProperty(name);
    }

    /** Whether the property is missing or null. */
    public boolean isPropertyNull(@NotNull String name) {
        final XMLValue property = tryGetProperty(name);
        return property == null || property.isNull();
    }

    /** The property, or null; a name with slashes (e.g. "name/currentResourceId") is a path of nested properties. */
    @Nullable
    public XMLValue tryGetProperty(@NotNull String name) {
        Element child = element;
        for (String part : name.split("/")) {
            // Once a part is missing, the rest of the path stays null.
            child = child == null ? null : child.element(part);
        }
        return child == null ? null : new XMLValue(child);
    }

    /** The property; it must exist. */
    @NotNull
    public XMLValue getProperty(@NotNull String name) {
        final XMLValue property = tryGetProperty(name);
        if (property == null) {
            throw Exceptions.illegalState("No property '%s' in <%s>", name, getElementName());
        }
        return property;
    }

    /** The function's result for the property, or null when the property is missing or null. */
    @Nullable
    public <T> T tryGetPropertyValue(@NotNull String name, @NotNull java.util.function.Function<? super XMLValue, ? extends T> function) {
        final XMLValue property = tryGetProperty(name);
        return property == null || property.isNull() ? null : function.apply(property);
    }

    /**
     * Adds a new property, null until a value is set; it takes the place of the properties with
     * this name (collection items are added at the end).
     */
    @NotNull
    public XMLValue createProperty(@NotNull String name) {
        // The parent gets content, so its null mark must go, or it would still read as null.
        element.addAttribute(NULL_ATTRIBUTE, null);
        final XMLValue property = newNullValue(name);
        // Items, keys and values repeat by design, so they are appended; replacing them would wipe
        // the collection.
        final List<Element> existing = ITEM_ELEMENT.equals(name) || KEY_ELEMENT.equals(name) || VALUE_ELEMENT.equals(name)
                ? List.of()
                : element.elements(name);
        if (existing.isEmpty()) {
            element.add(property.element);
        } else {
            final List<Node> content = element.content();
            // The new property takes the place of the first old one, so property order is kept:
            // <a/><b/><a/> becomes <a null="1"/><b/>.
            content.set(content.indexOf(existing.get(0)), property.element);
            existing.forEach(Node::detach);
        }
        return property;
    }

    /** The existing property, or a new null one. */
    @NotNull
    public XMLValue tryCreateProperty(@NotNull String name) {
        return getOrCreateProperty(name);
    }

    /** The existing property, or a new null one. */
    @NotNull
    public XMLValue getOrCreateProperty(@NotNull String name) {
        final XMLValue property = tryGetProperty(name);
        return property != null ? property : createProperty(name);
    }

    /** The existing property, or a new one passed to the initializer. */
    @NotNull
    public XMLValue getOrCreateProperty(@NotNull String name, @NotNull Consumer<? super XMLValue> initializer) {
        XMLValue property = tryGetProperty(name);
        if (property == null) {
            property = createProperty(name);
            // The initializer runs only for a newly created property.
            initializer.accept(property);
        }
        return property;
    }

    /** The existing property, or a new one holding the text. */
    @NotNull
    public XMLValue getOrCreateProperty(@NotNull String name, @Nullable String value) {
        return getOrCreateProperty(name, property -> property.setStringValue(value));
    }

    /** Removes the property; it must exist. */
    public void deleteProperty(@NotNull String name) {
        if (!tryDeleteProperty(name)) {
            throw Exceptions.illegalState("No property '%s' in <%s>", name, getElementName());
        }
    }

    /** Removes every property with this name; returns whether there was one. */
    public boolean tryDeleteProperty(@NotNull String name) {
        final List<Element> properties = element.elements(name);
        properties.forEach(Node::detach);
        return !properties.isEmpty();
    }

    // ----- the value

    public boolean isNull() {
        return XMLConverter.isNull(element);
    }

    /** Makes the value null: no content, {@code null="1"}. */
    public void makeNull() {
        element.clearContent();
        // After clearContent, so a null value never holds text or children.
        element.addAttribute(NULL_ATTRIBUTE, "1");
    }

    /** Removes the content and the null mark, leaving an empty value. */
    public void clearValue() {
        element.clearContent();
        // A null attribute value removes the attribute in dom4j.
        element.addAttribute(NULL_ATTRIBUTE, null);
    }

    /** Whether the value has no properties (a text, an empty or a null value). */
    public boolean isAtomic() {
        return element.elements().isEmpty();
    }

    /** The element's own text; empty for a null value. */
    @NotNull
    public String getText() {
        return element.getText();
    }

    /** Replaces the content with the text (null counts as empty) and clears the null mark. */
    public void setText(@Nullable String text) {
        clearValue();
        // An empty string adds no text node: "" gives an empty, non-null element.
        if (text != null && !text.isEmpty()) {
            element.addText(text);
        }
    }

    @Nullable
    public String getStringValue() {
        // A null mark gives null; an empty element gives "".
        return isNull() ? null : getText();
    }

    public void setStringValue(@Nullable String value) {
        if (value == null) {
            makeNull();
        } else {
            setText(value);
        }
    }

    /** True for the text "true" in any case; false otherwise, also for a null value. */
    public boolean getBooleanValue() {
        // A null value has empty text, so it reads as false.
        return Boolean.parseBoolean(getText().trim());
    }

    public void setBooleanValue(boolean value) {
        setText(String.valueOf(value));
    }

    public int getIntValue() {
        // Throws on a null value, and NumberFormatException on empty or non-numeric text.
        return Integer.parseInt(getNotNullText());
    }

    public void setIntValue(int value) {
        setText(String.valueOf(value));
    }

    public long getLongValue() {
        return Long.parseLong(getNotNullText());
    }

    public void setLongValue(long value) {
        setText(String.valueOf(value));
    }

    @Nullable
    public BigDecimal getBigDecimalValue() {
        return getValueOfType(BigDecimal.class);
    }

    public void setBigDecimalValue(@Nullable BigDecimal value) {
        setAtomicValue(value);
    }

    public void setDecimalValue(@Nullable Decimal value) {
        setStringValue(value == null ? null : value.toString());
    }

    @Nullable
    public Date getDateValue() {
        return getValueOfType(Date.class);
    }

    public void setDateValue(@Nullable Date value) {
        setAtomicValue(value);
    }

    /** The id the value holds (e.g. a reference); null for a null or empty value. */
    @Nullable
    public Guid getGuidValue() {
        return getValueOfType(Guid.class);
    }

    public void setGuidValue(@Nullable Guid value) {
        setAtomicValue(value);
    }

    /** Makes the value a reference to the entity: the entity's id. */
    public void setReferenceValue(@NotNull XMLEntity entity) {
        setReferenceValue(entity.getId(), null);
    }

    /**
     * Makes the value a reference to the entity with the id, with the concrete class when it is
     * given (else without any); a null id makes the value null.
     */
    public void setReferenceValue(@Nullable Guid id, @Nullable String concreteClassName) {
        // A null id makes the value null; a null class name then removes cls.
        setGuidValue(id);
        setConcreteClassName(concreteClassName);
    }

    /**
     * Reads the value as the given type: String, boolean, int, long, BigDecimal, Guid, Date, an
     * enum, {@link resto.db.LocalizableValue} or {@link resto.utils.DateInterval}; null for a null value.
     */
    @Nullable
    public <T> T getValueOfType(@NotNull Class<T> type) {
        return XMLConverter.INSTANCE.read(element, type);
    }

    private void setAtomicValue(@Nullable Object value) {
        setStringValue(value == null ? null : XMLConverter.toText(value));
    }

    @NotNull
    private String getNotNullText() {
        if (isNull()) {
            throw Exceptions.illegalState("The value <%s> is null", getElementName());
        }
        // Trimmed, so whitespace around numbers is accepted.
        return getText().trim();
    }

    // ----- collections and maps

    /**
     * The child elements as a list (a collection's {@code <i>} items). The list is live: items
     * added, set or removed through it change the element; added items are copies renamed to
     * {@code <i>}.
     */
    @NotNull
    public List<XMLValue> getCollectionValue() {
        // Each call makes a new list; see ChildList for what it sees.
        return new ChildList();
    }

    /**
     * Replaces the content with copies of the values as {@code <i>} items (a Java null item gives a
     * null item); a null collection makes the value null.
     */
    public void setCollectionValue(@Nullable Collection<?> values) {
        if (values == null) {
            makeNull();
            return;
        }
        // Copies are made before the content is cleared, since the values may be this element's
        // own children.
        final List<Element> items = new ArrayList<>(values.size());
        for (Object value : values) {
            items.add(copyAs(value, ITEM_ELEMENT));
        }
        clearValue();
        items.forEach(element::add);
    }

    /**
     * The {@code <k>}/{@code <v>} pairs as a map, in their order; the keys and values are live
     * views, the map itself is a copy (write changes back with {@link #setMapValue(Map)}).
     */
    @NotNull
    public Map<XMLValue, XMLValue> getMapValue() {
        // Keys compare by XML, so pairs with equal key XML collapse: the later value wins, at the
        // first key's position.
        final Map<XMLValue, XMLValue> result = new LinkedHashMap<>();
        Element key = null;
        for (Element child : element.elements()) {
            if (KEY_ELEMENT.equals(child.getName())) {
                key = child;
            } else if (VALUE_ELEMENT.equals(child.getName()) && key != null) {
                result.put(new XMLValue(key), new XMLValue(child));
                key = null;
            }
        }
        return result;
    }

    /** Replaces the content with copies of the entries as {@code <k>}/{@code <v>} pairs; null makes the value null. */
    public void setMapValue(@Nullable Map<? extends XMLValue, ? extends XMLValue> map) {
        if (map == null) {
            makeNull();
            return;
        }
        final List<Element> pairs = new ArrayList<>(map.size() * 2);
        for (Map.Entry<? extends XMLValue, ? extends XMLValue> entry : map.entrySet()) {
            pairs.add(copyAs(entry.getKey(), KEY_ELEMENT));
            pairs.add(copyAs(entry.getValue(), VALUE_ELEMENT));
        }
        clearValue();
        pairs.forEach(element::add);
    }

    /** A copy of the value's element under the given name, or a null element for a Java null. */
    @NotNull
    private static Element copyAs(@Nullable Object value, @NotNull String name) {
        if (value == null) {
            // A Java null becomes a null element, so a null item keeps its place.
            return newNullValue(name).element;
        }
        if (!(value instanceof XMLValue)) {
            throw Exceptions.illegalArgument("Not an XMLValue: %s", value);
        }
        // A deep, detached copy; renaming it lets any value become an item, key or value.
        final Element copy = ((XMLValue) value).element.createCopy();
        copy.setName(name);
        return copy;
    }

    /** Live list of the element's children (see {@link #getCollectionValue()}). */
    private final class ChildList extends AbstractList<XMLValue> implements RandomAccess {
        /**
         * A snapshot of the children when the list is made: elements added to the element in other
         * ways afterwards are not in it.
         */
        private final List<Element> children = new ArrayList<>(element.elements());

        @Override
        public XMLValue get(int index) {
            return new XMLValue(children.get(index));
        }

        @Override
        public int size() {
            return children.size();
        }

        @Override
        public void add(int index, XMLValue value) {
            final Element item = copyAs(value, ITEM_ELEMENT);
            // Adding an item ends a null value.
            element.addAttribute(NULL_ATTRIBUTE, null);
            if (index == children.size()) {
                element.add(item);
            } else {
                // Positions are looked up in the content, which may hold text nodes besides the
                // children.
                final List<Node> content = element.content();
                content.add(content.indexOf(children.get(index)), item);
            }
            children.add(index, item);
            modCount++;
        }

        @Override
        public XMLValue set(int index, XMLValue value) {
            final XMLValue old = get(index);
            // The new item is inserted first, which moves the old one to index + 1, where it is
            // removed.
            add(index, value);
            remove(index + 1);
            return old;
        }

        @Override
        public XMLValue remove(int index) {
            final Element removed = children.remove(index);
            removed.detach();
            // Keeps AbstractList's iterators fail-fast.
            modCount++;
            return new XMLValue(removed);
        }
    }

    // ----- concrete class

    /** The {@code cls} attribute; null when the value has none. */
    @Nullable
    public String getConcreteClassName() {
        // No default here; XMLEntity overrides this with the record's class name.
        return tryGetConcreteClassName();
    }

    /** The {@code cls} attribute, or the given name when the value has none. */
    @Nullable
    public String getConcreteClassName(@Nullable String defaultClassName) {
        final String className = element.attributeValue(CLASS_ATTRIBUTE);
        return className != null ? className : defaultClassName;
    }

    /** The {@code cls} attribute; null when the value has none. */
    @Nullable
    public String tryGetConcreteClassName() {
        return element.attributeValue(CLASS_ATTRIBUTE);
    }

    /** Sets the {@code cls} attribute; null removes it. */
    public void setConcreteClassName(@Nullable String className) {
        // A null name removes the attribute in dom4j.
        element.addAttribute(CLASS_ATTRIBUTE, className);
    }

    @Override
    public boolean equals(Object o) {
        // Compares the whole XML: element name, attributes and content. Values are mutable, so a
        // value changed while in a hash set or map key is lost there.
        return this == o || o != null && o.getClass() == getClass() && getXml().equals(((XMLValue) o).getXml());
    }

    @Override
    public int hashCode() {
        return getXml().hashCode();
    }

    @Override
    public String toString() {
        return getXml();
    }
}
