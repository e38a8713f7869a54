package apex.jorje.semantic.compiler.parser;

import apex.jorje.data.Identifier;
import apex.jorje.data.ast.CompilationUnit;
import apex.jorje.services.exception.ParseException;

import java.util.List;

/**
 * What one parse produced: the unit, the lexical, syntax and user errors, and the comments when collected.
 */
public final class ParseResult {

    private final CompilationUnit unit;
    private final List<ParseException> errors;
    private final List<Identifier> comments;

    /**
     * The lists are stored as given. The errors list is the one filled during the parse, so
     * changing a returned list changes this result.
     */
    ParseResult(CompilationUnit unit, List<ParseException> errors, List<Identifier> comments) {
        this.unit = unit;
        this.errors = errors;
        this.comments = comments;
    }

    /**
     * An InvalidDeclUnit when nothing usable was found.
     */
    public CompilationUnit getUnit() {
        return unit;
    }

    public List<ParseException> getErrors() {
        return errors;
    }

    /**
     * Each comment's text and location; empty unless comments were collected.
     */
    public List<Identifier> getComments() {
        return comments;
    }
}
