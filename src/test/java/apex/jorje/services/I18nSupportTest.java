/*
 * Checks that labels are read by key from the bundle and that arguments are formatted into them,
 * with numbers such as 1000 printed with grouping as 1,000. An unknown key comes back wrapped in
 * exclamation marks whether or not arguments are passed.
 */
package apex.jorje.services;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class I18nSupportTest {

    @Test
    void formatsLabelsFromTheShippedBundle() {
        assertEquals("Unreachable statement", I18nSupport.getLabel("unreachable.statement"));
        assertEquals("A type named Foo already exists", I18nSupport.getLabel("duplicate.type.name", "Foo"));
        assertEquals("Property limit of annotation Foo must be less than or equal to 1,000, found 2,000",
                I18nSupport.getLabel("annotation.property.less.than.or.equal", "limit", "Foo", 1000, 2000));
        assertEquals("!no.such.key!", I18nSupport.getLabel("no.such.key"));
        assertEquals("!no.such.key!", I18nSupport.getLabel("no.such.key", "x"));
    }
}
