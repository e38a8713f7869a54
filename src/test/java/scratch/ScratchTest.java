package scratch;

import apex.jorje.data.Locations;
import apex.jorje.semantic.common.TestAccessEvaluator;
import apex.jorje.semantic.common.TestQueryValidators;
import apex.jorje.semantic.compiler.*;
import apex.jorje.semantic.compiler.parser.ParserEngine.HiddenTokenBehavior;
import apex.jorje.semantic.compiler.sfdc.NoopCompilerProgressCallback;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;
import org.junit.jupiter.api.Test;

class ScratchTest {
    @Test
    void run() throws Exception {
        Locations.useIndexFactory();
        List<SourceFile> files = new ArrayList<>();
        for (Path p : Files.list(Paths.get("/tmp/apexsrc")).sorted().collect(Collectors.toList())) {
            files.add(SourceFile.builder().setBody(Files.readString(p)).setKnownName(p.toString()).build());
        }
        List<CodeUnit> units = ApexCompiler.builder()
                .setInput(new CompilationInput(files, null, new TestAccessEvaluator(), new TestQueryValidators.Noop(), null, NoopCompilerProgressCallback.get()))
                .setHiddenTokenBehavior(HiddenTokenBehavior.IGNORE).build().compile(CompilerStage.ADDITIONAL_VALIDATE);
        for (CodeUnit u : units) {
            System.out.println("== " + u.getSourceFile().getKnownName() + " type=" + u.getType());
            u.getErrors().forEach(e -> System.out.println("  " + e.getClass().getSimpleName() + " " + e.getLoc().getLine() + ":" + e.getLoc().getColumn() + " " + e.getError()));
        }
    }
}
