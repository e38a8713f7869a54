/*
 * Declares the built-in Apex types as constants: scalars through scalar(), the unreified List, Set
 * and Map over private placeholder types, Exception, and the generic SObject, each with a table of
 * built-in members. Member tables are given as lambdas. scalar() wraps each of its lambdas so that
 * the builder the lambda returns gets built, while the collection and Exception lambdas call
 * build() themselves. After all constants exist, BY_NAME reads them back by reflection to serve
 * get(). list, set and map make reified collection types such as List<String> from LIST, SET and
 * MAP.
 */
package apex.jorje.semantic.symbol.type;

import apex.common.base.Initializer;
import apex.common.base.Initializers;
import apex.jorje.semantic.bcl.SObjectMethods;
import apex.jorje.semantic.compiler.Namespaces;
import apex.jorje.semantic.symbol.member.method.BuiltInMethodTable;
import apex.jorje.semantic.symbol.member.method.MethodTable;

import com.google.common.collect.ImmutableList;

import java.util.Map;

/**
 * The built-in types, with the members typical code uses; the rest of the standard library comes
 * from its source classes. Member tables are made on first use, so they may name any constant.
 */
public final class TypeInfos {
    /**
     * Methods are listed as return type, name, then parameter types, so this reads Boolean
     * equals(Object). Constants are named with the TypeInfos qualifier because several of them,
     * such as BOOLEAN and STRING, are declared further down and only need to exist when the lambda
     * runs.
     */
    public static final ScalarTypeInfo OBJECT = scalar("Object", BasicType.OBJECT, type -> BuiltInMethodTable.of(type)
            .method(TypeInfos.BOOLEAN, "equals", TypeInfos.OBJECT)
            .method(TypeInfos.INTEGER, "hashCode")
            .method(TypeInfos.STRING, "toString"));
    public static final ScalarTypeInfo BLOB = scalar("Blob", BasicType.BLOB, type -> BuiltInMethodTable.of(type)
            .staticMethod(type, "valueOf", TypeInfos.STRING)
            .method(TypeInfos.INTEGER, "size")
            .method(TypeInfos.STRING, "toString"));
    public static final ScalarTypeInfo BOOLEAN = scalar("Boolean", BasicType.BOOLEAN, type -> BuiltInMethodTable
            .of(type).staticMethod(type, "valueOf", TypeInfos.OBJECT));
    /**
     * Currency takes the empty table from none(), so it has no built-in methods; VOID and NULL do
     * the same.
     */
    public static final ScalarTypeInfo CURRENCY = scalar("Currency", BasicType.CURRENCY, TypeInfos::none);
    public static final ScalarTypeInfo DATE = scalar("Date", BasicType.DATE, type -> BuiltInMethodTable.of(type)
            .staticMethod(type, "today")
            .staticMethod(type, "newInstance", TypeInfos.INTEGER, TypeInfos.INTEGER, TypeInfos.INTEGER)
            .staticMethod(type, "valueOf", TypeInfos.STRING)
            .method(type, "addDays", TypeInfos.INTEGER)
            .method(type, "addMonths", TypeInfos.INTEGER)
            .method(TypeInfos.INTEGER, "daysBetween", type)
            .method(TypeInfos.INTEGER, "day")
            .method(TypeInfos.INTEGER, "month")
            .method(TypeInfos.INTEGER, "year")
            .method(TypeInfos.STRING, "format"));
    /**
     * The two newInstance overloads are told apart by their parameter lists: three Integers or one
     * Long.
     */
    public static final ScalarTypeInfo DATE_TIME = scalar("Datetime", BasicType.DATE_TIME, type -> BuiltInMethodTable
            .of(type)
            .staticMethod(type, "now")
            .staticMethod(type, "newInstance", TypeInfos.INTEGER, TypeInfos.INTEGER, TypeInfos.INTEGER)
            .staticMethod(type, "newInstance", TypeInfos.LONG)
            .method(type, "addDays", TypeInfos.INTEGER)
            .method(type, "addHours", TypeInfos.INTEGER)
            .method(TypeInfos.DATE, "date")
            .method(TypeInfos.LONG, "getTime")
            .method(TypeInfos.STRING, "format")
            .method(TypeInfos.STRING, "format", TypeInfos.STRING));
    public static final ScalarTypeInfo DECIMAL = scalar("Decimal", BasicType.DECIMAL, type -> BuiltInMethodTable
            .of(type)
            .staticMethod(type, "valueOf", TypeInfos.STRING)
            .method(TypeInfos.INTEGER, "intValue")
            .method(TypeInfos.LONG, "round")
            .method(type, "setScale", TypeInfos.INTEGER)
            .method(TypeInfos.STRING, "format"));
    public static final ScalarTypeInfo DOUBLE = scalar("Double", BasicType.DOUBLE, type -> BuiltInMethodTable
            .of(type)
            .staticMethod(type, "valueOf", TypeInfos.STRING)
            .method(TypeInfos.INTEGER, "intValue")
            .method(TypeInfos.LONG, "round")
            .method(TypeInfos.STRING, "format"));
    public static final ScalarTypeInfo ID = scalar("Id", BasicType.ID, type -> BuiltInMethodTable.of(type)
            .staticMethod(type, "valueOf", TypeInfos.STRING)
            .method(TypeInfos.STRING, "to15"));
    public static final ScalarTypeInfo INTEGER = scalar("Integer", BasicType.INTEGER, type -> BuiltInMethodTable
            .of(type)
            .staticMethod(type, "valueOf", TypeInfos.OBJECT)
            .method(TypeInfos.STRING, "format"));
    public static final ScalarTypeInfo LONG = scalar("Long", BasicType.LONG, type -> BuiltInMethodTable.of(type)
            .staticMethod(type, "valueOf", TypeInfos.STRING)
            .method(TypeInfos.INTEGER, "intValue")
            .method(TypeInfos.STRING, "format"));
    /**
     * Read as String format(String, List<Object>) and String join(Object, String);
     * list(TypeInfos.OBJECT) builds a reified List<Object> when the table is made.
     */
    public static final ScalarTypeInfo STRING = scalar("String", BasicType.STRING, type -> BuiltInMethodTable
            .of(type)
            .staticMethod(type, "valueOf", TypeInfos.OBJECT)
            .staticMethod(type, "format", type, list(TypeInfos.OBJECT))
            .staticMethod(type, "join", TypeInfos.OBJECT, type)
            .staticMethod(TypeInfos.BOOLEAN, "isBlank", type)
            .staticMethod(TypeInfos.BOOLEAN, "isNotBlank", type)
            .staticMethod(TypeInfos.BOOLEAN, "isEmpty", type)
            .staticMethod(TypeInfos.BOOLEAN, "isNotEmpty", type)
            .method(TypeInfos.INTEGER, "length")
            .method(type, "substring", TypeInfos.INTEGER)
            .method(type, "substring", TypeInfos.INTEGER, TypeInfos.INTEGER)
            .method(TypeInfos.INTEGER, "indexOf", type)
            .method(TypeInfos.BOOLEAN, "contains", type)
            .method(TypeInfos.BOOLEAN, "startsWith", type)
            .method(TypeInfos.BOOLEAN, "endsWith", type)
            .method(TypeInfos.BOOLEAN, "equalsIgnoreCase", type)
            .method(type, "toLowerCase")
            .method(type, "toUpperCase")
            .method(type, "trim")
            .method(type, "replace", type, type)
            .method(list(type), "split", type));
    public static final ScalarTypeInfo TIME = scalar("Time", BasicType.TIME, type -> BuiltInMethodTable.of(type)
            .staticMethod(type, "newInstance", TypeInfos.INTEGER, TypeInfos.INTEGER, TypeInfos.INTEGER,
                    TypeInfos.INTEGER)
            .method(TypeInfos.INTEGER, "hour")
            .method(TypeInfos.INTEGER, "minute"));
    public static final ScalarTypeInfo VOID = scalar("void", BasicType.VOID, TypeInfos::none);
    /**
     * The type of the null literal, which every type accepts.
     */
    public static final ScalarTypeInfo NULL = scalar("null", BasicType.NULL, TypeInfos::none);

    /**
     * The placeholders stand for the type arguments in the collection tables. They are private, so
     * TypeInfoTables, which takes only public static fields, leaves them out of BY_NAME, and get
     * never returns them. ELEMENT is shared by List and Set.
     */
    private static final ArgumentTypeInfo ELEMENT = ArgumentTypeInfo.create("T");
    private static final ArgumentTypeInfo KEY = ArgumentTypeInfo.create("K");
    private static final ArgumentTypeInfo VALUE = ArgumentTypeInfo.create("V");

    /**
     * Methods such as get return the ELEMENT placeholder, which reifying the type later replaces
     * with the real argument. list(ELEMENT) in this table calls back into LIST, so the lambda
     * needs LIST to be assigned when it runs. Unlike the scalar tables, this lambda calls build()
     * itself.
     */
    public static final GenericTypeInfo LIST = GenericTypeInfo.createUnreified("List", BasicType.LIST,
            ImmutableList.of(ELEMENT), type -> BuiltInMethodTable.of(type)
                    .method(VOID, "add", ELEMENT)
                    .method(VOID, "add", INTEGER, ELEMENT)
                    .method(VOID, "addAll", list(ELEMENT))
                    .method(ELEMENT, "get", INTEGER)
                    .method(VOID, "set", INTEGER, ELEMENT)
                    .method(ELEMENT, "remove", INTEGER)
                    .method(INTEGER, "size")
                    .method(BOOLEAN, "isEmpty")
                    .method(BOOLEAN, "contains", ELEMENT)
                    .method(INTEGER, "indexOf", ELEMENT)
                    .method(VOID, "clear")
                    .method(VOID, "sort")
                    .method(list(ELEMENT), "clone")
                    .build());
    /**
     * Set has two addAll overloads, one taking Set<T> and one taking List<T>; both return Boolean,
     * while List.addAll returns void.
     */
    public static final GenericTypeInfo SET = GenericTypeInfo.createUnreified("Set", BasicType.SET,
            ImmutableList.of(ELEMENT), type -> BuiltInMethodTable.of(type)
                    .method(BOOLEAN, "add", ELEMENT)
                    .method(BOOLEAN, "addAll", set(ELEMENT))
                    .method(BOOLEAN, "addAll", list(ELEMENT))
                    .method(BOOLEAN, "contains", ELEMENT)
                    .method(BOOLEAN, "containsAll", set(ELEMENT))
                    .method(BOOLEAN, "remove", ELEMENT)
                    .method(INTEGER, "size")
                    .method(BOOLEAN, "isEmpty")
                    .method(VOID, "clear")
                    .method(set(ELEMENT), "clone")
                    .build());
    /**
     * Map uses two placeholders in order, KEY then VALUE, so substitution pairs them with the
     * first and second type arguments; keySet gives Set<K> and values gives List<V>.
     */
    public static final GenericTypeInfo MAP = GenericTypeInfo.createUnreified("Map", BasicType.MAP,
            ImmutableList.of(KEY, VALUE), type -> BuiltInMethodTable.of(type)
                    .method(VALUE, "put", KEY, VALUE)
                    .method(VALUE, "get", KEY)
                    .method(BOOLEAN, "containsKey", KEY)
                    .method(VALUE, "remove", KEY)
                    .method(set(KEY), "keySet")
                    .method(list(VALUE), "values")
                    .method(VOID, "putAll", map(KEY, VALUE))
                    .method(INTEGER, "size")
                    .method(BOOLEAN, "isEmpty")
                    .method(VOID, "clear")
                    .build());

    /**
     * Exception is built directly rather than through scalar(), so its memoized lambda must call
     * build() itself. The constructor() entries have no return type and give four overloads: no
     * arguments, a message, a cause, or both.
     */
    public static final StandardTypeInfoImpl EXCEPTION = StandardTypeInfoImpl.builder()
            .setApexName("Exception")
            .setNamespace(Namespaces.SYSTEM)
            .setMethods(Initializers.memoize(type -> BuiltInMethodTable.of(type)
                    .constructor()
                    .constructor(STRING)
                    .constructor(type)
                    .constructor(STRING, type)
                    .method(STRING, "getMessage")
                    .method(type, "getCause")
                    .method(INTEGER, "getLineNumber")
                    .method(STRING, "getStackTraceString")
                    .method(STRING, "getTypeName")
                    .method(VOID, "setMessage", STRING)
                    .method(VOID, "initCause", type)
                    .build()))
            .build();
    /**
     * The type every SObject type extends.
     */
    public static final SObjectTypeInfo SOBJECT = SObjectTypeInfo.builder()
            .setApexName("SObject")
            .setNamespace(Namespaces.SYSTEM)
            .setBasicType(BasicType.SOBJECT)
            .setMethods(SObjectMethods.get())
            .build();

    /**
     * Must stay after every public constant. It reads the fields by reflection during class
     * initialisation, and a constant declared below it would still be null and break the key
     * lookup. Keys are Apex names, so NULL appears under "null" and VOID under "void".
     */
    private static final Map<String, TypeInfo> BY_NAME = TypeInfoTables.apexNameMap(TypeInfos.class, TypeInfo.class);

    private TypeInfos() {
    }

    /**
     * Adds the System namespace and the basic type, then wraps methods so that the builder it
     * returns is built into the final table.
     */
    private static ScalarTypeInfo scalar(String name, BasicType basicType,
            Initializer<BuiltInMethodTable, TypeInfo> methods) {
        return ScalarTypeInfo.builder()
                .setApexName(name)
                .setNamespace(Namespaces.SYSTEM)
                .setBasicType(basicType)
                .setMethods(Initializers.memoize(type -> methods.get(type).build()))
                .build();
    }

    /**
     * Gives an empty table builder for types with no built-in methods; scalar() builds it like any
     * other.
     */
    private static BuiltInMethodTable none(TypeInfo type) {
        return BuiltInMethodTable.of(type);
    }

    /**
     * Returns the reified List of one element type; for example, list(STRING) gives List<String>,
     * the return type used for split.
     */
    public static GenericTypeInfo list(TypeInfo element) {
        return GenericTypeInfo.create(LIST, ImmutableList.of(element));
    }

    public static GenericTypeInfo set(TypeInfo element) {
        return GenericTypeInfo.create(SET, ImmutableList.of(element));
    }

    /**
     * The key comes first, matching the KEY, VALUE order of MAP's placeholders.
     */
    public static GenericTypeInfo map(TypeInfo key, TypeInfo value) {
        return GenericTypeInfo.create(MAP, ImmutableList.of(key, value));
    }

    /**
     * The built-in type of that name ignoring case, e.g. "string"; null for any other name. The
     * type of null and the placeholder types have no name code can write.
     */
    public static TypeInfo get(String name) {
        // The "null" check comes first because NULL is a public constant named null and so sits in
        // BY_NAME; without the check, get("NULL") would return the null type. An unknown name such
        // as "Strng" gets null from the map.
        return "null".equalsIgnoreCase(name) ? null : BY_NAME.get(name);
    }
}
