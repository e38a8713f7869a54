/*
 * Checks that a type name written in Apex notation and the same name in bytecode notation parse
 * into equal TypeName trees. It also checks how a name splits into namespace, enclosing name and
 * class name, and which malformed inputs are rejected or partly ignored.
 */
package apex.jorje.semantic.symbol.type.naming;

import apex.jorje.semantic.symbol.type.naming.TypeNameParser.TypeName;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class TypeNameParserTest {

    @Test
    void parsesBothNotationsIntoTheSameTree() {
        TypeName expected = new TypeName("Map", new TypeName("String"), new TypeName("List", new TypeName("Integer")));
        assertEquals(expected, TypeNameParser.parseApexName("Map<String,List<Integer>>"));
        // By the equal trees, $$l opens a type argument list, $$c separates arguments and $$r
        // closes the list.
        assertEquals(expected, TypeNameParser.parseBytecodeName("Map$$lString$$cList$$lInteger$$r$$r"));
        // Whichever notation was parsed, toString gives the bytecode form.
        assertEquals("Map$$lString$$cList$$lInteger$$r$$r", TypeNameParser.parseApexName("Map<String,List<Integer>>")
                .toString(), "always printed in bytecode form");
    }

    @Test
    void splitsNamespacesAndEnclosingNamesAsDocumented() {
        // Slash-separated segments are namespace candidates, and a later one replaces an earlier
        // one, so "a/b/" yields namespace b. The dollar sign separates the enclosing name from the
        // class name.
        TypeName.Info bytecode = TypeNameParser.parseBytecodeName("a/b/Outer$Inner").getInfo();
        assertEquals("b", bytecode.getNamespace(), "a second segment replaces the first");
        assertEquals("Outer", bytecode.getEnclosingName());
        assertEquals("Inner", bytecode.getClassName());
        TypeName.Info apex = TypeNameParser.parseApexName("Outer.Inner").getInfo();
        // In Apex notation the first dotted prefix is taken as the namespace, not as an enclosing
        // type, and the rest becomes the top-level name.
        assertEquals("Outer", apex.getNamespace(), "the first dotted prefix is always the namespace");
        assertEquals("Inner", apex.getTopLevelName());
    }

    @Test
    void ignoresTextAfterACompleteGenericAndRejectsStrayDelimiters() {
        // Parsing stops once the outer generic closes, so a stray ">" or ",C" after it is dropped.
        assertEquals(new TypeName("A", new TypeName("B")), TypeNameParser.parseApexName("A<B>>"));
        assertEquals(new TypeName("A", new TypeName("B")), TypeNameParser.parseApexName("A<B>,C"));
        assertNotEquals(new TypeName("string"), TypeNameParser.parseApexName("String"), "names compare with case");
        // A closing bracket with nothing open throws, and so does a space after the comma between
        // type arguments.
        assertThrows(IllegalArgumentException.class, () -> TypeNameParser.parseApexName("A>"));
        assertThrows(IllegalArgumentException.class, () -> TypeNameParser.parseApexName("Map<String, Integer>"));
    }
}
