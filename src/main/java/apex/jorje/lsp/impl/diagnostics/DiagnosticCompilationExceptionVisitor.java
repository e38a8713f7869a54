/*
 * Turns compiler exceptions into LSP diagnostics by double dispatch. Each visit overload picks a
 * severity or returns empty, and toDiagnostic copies the exception's error text and location into
 * a new Diagnostic. Parse errors are always reported as errors. Internal and semantic exceptions
 * become warnings only while the matching debug option is on, and dependent-type exceptions are
 * never reported.
 */
package apex.jorje.lsp.impl.diagnostics;

import apex.jorje.lsp.impl.codeActions.quickFix.QuickFixException;
import apex.jorje.lsp.impl.debug.DebugOptions;
import apex.jorje.lsp.impl.utils.Locations;
import apex.jorje.semantic.exception.DependentTypeException;
import apex.jorje.semantic.exception.SemanticException;
import apex.jorje.services.exception.CompilationException;
import apex.jorje.services.exception.InternalException;
import apex.jorje.services.exception.ParseException;

import java.util.Optional;

import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticSeverity;

class DiagnosticCompilationExceptionVisitor
    implements CompilationExceptionVisitor<Optional<Diagnostic>> {
  /**
   * Always returns a present Optional; emptiness is decided only by the visit overloads. The range
   * is converted from the exception's compiler location, so the client sees the same span the
   * compiler flagged.
   */
  private Optional<Diagnostic> toDiagnostic(
      CompilationException exception, DiagnosticSeverity severity) {
    final Diagnostic diagnostic = new Diagnostic();
    diagnostic.setSeverity(severity);
    diagnostic.setMessage(exception.getError());
    diagnostic.setRange(Locations.Ranges.from(exception.getLoc()));

    return Optional.of(diagnostic);
  }

  @Override
  public Optional<Diagnostic> visit(InternalException exception) {
    if (DebugOptions.shouldReportInternalErrors()) {
      return toDiagnostic(exception, DiagnosticSeverity.Warning);
    }
    return Optional.empty();
  }

  @Override
  public Optional<Diagnostic> visit(ParseException exception) {
    return toDiagnostic(exception, DiagnosticSeverity.Error);
  }

  @Override
  public Optional<Diagnostic> visit(SemanticException exception) {
    if (DebugOptions.shouldReportSemanticErrors()) {
      return toDiagnostic(exception, DiagnosticSeverity.Warning);
    }
    return Optional.empty();
  }

  @Override
  public Optional<Diagnostic> visit(DependentTypeException exception) {
    // Returns empty unconditionally, so no debug setting makes these exceptions visible to the
    // client.
    return Optional.empty();
  }

  @Override
  public Optional<Diagnostic> visit(QuickFixException exception) {
    // Quick-fix hints are always shown, whether or not semantic errors are reported.
    return toDiagnostic(exception, DiagnosticSeverity.Information);
  }
}
