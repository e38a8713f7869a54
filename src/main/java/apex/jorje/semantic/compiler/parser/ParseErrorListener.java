/*
 * Collects lexer and parser errors as ParseException values in a list that the caller supplies,
 * each with a source location and a localized message, instead of letting ANTLR report them. Lexer
 * errors become unrecognized-symbol errors covering the characters read so far. Parser errors are
 * sorted into an unexpected end of input, a missing token or an unexpected token. The list is
 * appended to and never cleared here.
 */
package apex.jorje.semantic.compiler.parser;

import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.data.errors.LexicalError;
import apex.jorje.data.errors.SyntaxError;
import apex.jorje.data.errors.UserError;
import apex.jorje.services.I18nSupport;
import apex.jorje.services.exception.ParseException;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.misc.Interval;

import java.util.List;

/**
 * Turns the lexer's and the parser's complaints into located ParseExceptions instead of printing them.
 */
final class ParseErrorListener extends BaseErrorListener {

    /**
     * Shared with the creator of the listener; both lexer and parser errors land here in the order
     * they are reported.
     */
    private final List<ParseException> errors;

    ParseErrorListener(List<ParseException> errors) {
        this.errors = errors;
    }

    @Override
    public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine,
            String msg, RecognitionException e) {
        if (recognizer instanceof Lexer) {
            // The lexer reports the characters from the token start up to and including the current one.
            CharStream input = ((Lexer) recognizer)._input;
            int start = ((Lexer) recognizer)._tokenStartCharIndex;
            // One past the current character, clamped to the input size and never below start;
            // e.g. start 5, index 7 gives end 8 and the symbol is characters 5 to 7.
            int end = Math.max(start, Math.min(input.index() + 1, input.size()));
            String symbol = input.getText(Interval.of(start, end - 1));
            // ANTLR columns are zero-based, hence the +1.
            errors.add(error(LexicalError._UnrecognizedSymbol(Locations.loc(start, end, line, charPositionInLine + 1),
                    symbol), "unrecognized.symbol", symbol));
            return;
        }
        Token token = (Token) offendingSymbol;
        Location loc = AstBuilder.loc(token, token);
        if (token.getType() == Token.EOF) {
            errors.add(error(SyntaxError._UnexpectedEof(loc), "unexpected.eof"));
        } else if (msg.startsWith("missing ") && msg.contains(" at ") && !msg.startsWith("missing {")) {
            String expected = msg.substring("missing ".length(), msg.lastIndexOf(" at "));
            errors.add(error(SyntaxError._MissingToken(loc, expected, token.getText()), "missing.token", expected,
                    token.getText()));
        } else {
            errors.add(error(SyntaxError._UnexpectedToken(loc, token.getText()), "unexpected.token", token.getText()));
        }
    }

    static ParseException error(LexicalError error, String key, Object... arguments) {
        return new ParseException(Locations.from(error), I18nSupport.getLabel(key, arguments));
    }

    static ParseException error(SyntaxError error, String key, Object... arguments) {
        return new ParseException(Locations.from(error), I18nSupport.getLabel(key, arguments));
    }

    static ParseException error(UserError error, String key, Object... arguments) {
        return new ParseException(Locations.from(error), I18nSupport.getLabel(key, arguments));
    }
}
