/*
 * The eight constants pair before or after with each of insert, update, delete and undelete; each
 * token is two lowercase words separated by one space.
 */
package apex.jorje.data.ast;

/**
 * Its toString is the operator's source token.
 */
public enum TriggerUsage {
    BEFORE_INSERT("before insert"),
    BEFORE_UPDATE("before update"),
    BEFORE_DELETE("before delete"),
    BEFORE_UNDELETE("before undelete"),
    AFTER_INSERT("after insert"),
    AFTER_UPDATE("after update"),
    AFTER_DELETE("after delete"),
    AFTER_UNDELETE("after undelete");

    private final String token;

    TriggerUsage(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        return token;
    }
}
