package apex.jorje.semantic.compiler.parser;

import apex.jorje.data.Identifier;
import apex.jorje.data.Identifiers;
import apex.jorje.data.ast.CompilationUnit;
import apex.jorje.services.exception.ParseException;

import io.github.apexdevtools.apexparser.ApexLexer;
import io.github.apexdevtools.apexparser.ApexParser;
import io.github.apexdevtools.apexparser.CaseInsensitiveInputStream;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Parses Apex source (a class, interface, enum or trigger) into the parse-tree data model.
 */
public final class ParserEngine {

    public enum HiddenTokenBehavior { IGNORE, COLLECT_COMMENTS }

    /**
     * Both instances hold only the behavior, and parse keeps all its state in locals, so the two
     * are shared by every caller.
     */
    private static final ParserEngine IGNORING = new ParserEngine(HiddenTokenBehavior.IGNORE);
    private static final ParserEngine COLLECTING = new ParserEngine(HiddenTokenBehavior.COLLECT_COMMENTS);

    private final HiddenTokenBehavior behavior;

    private ParserEngine(HiddenTokenBehavior behavior) {
        this.behavior = behavior;
    }

    public static ParserEngine get(HiddenTokenBehavior behavior) {
        // Anything other than IGNORE, null included, gets the comment-collecting engine.
        return behavior == HiddenTokenBehavior.IGNORE ? IGNORING : COLLECTING;
    }

    /**
     * Never throws for bad input: errors are returned, the unit is as complete as possible.
     * Source starting with the trigger keyword is a trigger; anything else a type declaration.
     */
    @SuppressWarnings("deprecation") // ANTLRInputStream counts UTF-16 units, as LSP positions do
    public ParseResult parse(String source) {
        List<ParseException> errors = new ArrayList<>();
        ParseErrorListener listener = new ParseErrorListener(errors);
        ApexLexer lexer = new ApexLexer(new CaseInsensitiveInputStream(new ANTLRInputStream(source)));
        // Removing the default listeners stops ANTLR printing to the console. Every complaint goes
        // to the shared error list instead.
        lexer.removeErrorListeners();
        lexer.addErrorListener(listener);
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        ApexParser parser = new ApexParser(tokens);
        parser.removeErrorListeners();
        parser.addErrorListener(listener);
        AstBuilder builder = new AstBuilder(errors);
        // LA reads only the default channel, so comments or whitespace before the trigger keyword
        // do not hide it.
        CompilationUnit unit = tokens.LA(1) == ApexLexer.TRIGGER
                ? builder.trigger(parser.triggerUnit()) : builder.unit(parser.compilationUnit());
        // This runs after parsing, so the token buffer holds what the lexer produced while the
        // parser read.
        List<Identifier> comments = behavior == HiddenTokenBehavior.IGNORE ? List.of() : tokens.getTokens().stream()
                .filter(token -> token.getChannel() == ApexLexer.COMMENT_CHANNEL)
                .map(token -> Identifiers.newIdentifier(AstBuilder.loc(token, token), token.getText()))
                .collect(Collectors.toList());
        return new ParseResult(unit, errors, comments);
    }
}
