/*
 * Implemented by anything that can report its source location, such as Identifier.
 */
package apex.jorje.data;

public interface Locatable {
    Location getLoc();
}
